/*
 * Ties each sloth mood to its drawable resource, so screens choose an illustration by mood.
 */
package com.evvoza.app

import androidx.annotation.DrawableRes

/** Sloth illustration for each mood. */
internal enum class Mood(@param:DrawableRes val drawable: Int) {
    Sleeping(R.drawable.sloth_sleeping),
    ThumbsUp(R.drawable.sloth_thumbs_up),
    Confused(R.drawable.sloth_confused),
}
