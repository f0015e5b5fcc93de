/*
 * Declares a settings store with typed getters that each take a default, and an editor whose
 * setters return the editor so calls can chain.
 */
package android.content

interface SharedPreferences {
    fun getString(k: String, def: String?): String?
    fun getInt(k: String, def: Int): Int
    fun getLong(k: String, def: Long): Long
    fun getFloat(k: String, def: Float): Float
    fun getBoolean(k: String, def: Boolean): Boolean
    fun contains(k: String): Boolean
    fun edit(): Editor

    interface Editor {
        fun putString(k: String, v: String?): Editor
        fun putInt(k: String, v: Int): Editor
        fun putLong(k: String, v: Long): Editor
        fun putFloat(k: String, v: Float): Editor
        fun putBoolean(k: String, v: Boolean): Editor
        fun remove(k: String): Editor
        fun clear(): Editor
        /**
         * Only commit returns a success flag; apply returns nothing.
         */
        fun apply()
        fun commit(): Boolean
    }
}
