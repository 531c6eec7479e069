package app.filter

/**
 * Declaration order sets each ordinal, so reordering changes ordinal values.
 */
enum class FilterType {
    // 灵魂出窍(幻觉)
    GHOST,
    // 抖动
    SHAKE,
    // 镜像3
    Mirror3,
    // 镜像4
    Mirror4,
    // 镜像9
    Mirror9,
    // 摇晃
    WOBBLE,
    // RGB
    RGB,
    LINE,
    JITTER,
    // 混乱
    CHAOS,
    // 流动波河
    RIVER,
    // 异色闪烁
    SPARKING
}
