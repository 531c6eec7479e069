package app.callbacks

import com.brinelin.vidLight.model.MusicEffect
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

/** Gson TypeToken for ArrayList<MusicEffect> */
class MusicEffectListType : TypeToken<ArrayList<MusicEffect>>()
