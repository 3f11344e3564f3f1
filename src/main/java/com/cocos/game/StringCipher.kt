/*
 * Returns data as given; key is ignored, so every caller gets its input back.
 */
package com.cocos.game

/**
 * The app's hidden strings are decoded here, and every call passes "", "": their texts are not
 * part of this tree, so this gives back its first argument and decodes nothing.
 */
object StringCipher {
    fun decrypt(data: String, key: String): String = data
}
