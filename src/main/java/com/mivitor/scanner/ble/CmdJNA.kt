/*
 * Binds, through JNA, functions of the native library "scanner_cmd" by their exact names. Command
 * builders return strings. Result parsers take a received byte buffer plus its length and return a
 * string. The check functions return an Int.
 */
package com.mivitor.scanner.ble

import com.sun.jna.Library
import com.sun.jna.Native

interface CmdJNA : Library {
    companion object {
        /**
         * Loaded when the companion is first accessed. If the library cannot be found or loaded,
         * JNA throws UnsatisfiedLinkError.
         */
        @JvmField val instance: CmdJNA = Native.load("scanner_cmd", CmdJNA::class.java)
        fun getInstance(): CmdJNA = instance
    }
    fun get_authorized_cmd(): String
    fun get_read_inventory_num_cmd(): String
    /**
     * size must be the number of valid bytes in the array, because native code cannot see the
     * Kotlin array length.
     */
    fun get_read_inventory_num_result(bytes: ByteArray, size: Int): String
    fun get_version_cmd(): String
    fun get_version_result(bytes: ByteArray, size: Int): String
    fun get_read_settings_cmd(): String
    fun get_read_settings_result(bytes: ByteArray, size: Int): String
    fun get_edit_settings_cmd(bytes: ByteArray, size: Int, cmd: String): String
    fun check_result_ok(bytes: ByteArray, size: Int): Int
    fun get_code_enable_cmd(type: Int): String
    fun get_reset_cmd(): String
    fun get_restart_cmd(): String
    fun get_change_name_cmd(name: String): String
    fun get_change_time_cmd(time: String): String
    fun get_inventory_cmd(type: Int): String
    fun get_mcu_ota_cmd_info(path: String): String
    fun check_mcu_ota_cmd_ok(bytes: ByteArray, size: Int, type: Int): Int
    fun get_lua_cmd(text: String): String //LUA脚本
    fun decrypt_ble_ota_file_path(path: String, newPath: String): String
}
