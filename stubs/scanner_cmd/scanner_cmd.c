/*
 * Stand-in for the scanner maker's command codec, the native library scanner_cmd that CmdJNA
 * loads, which can't be had: a small replacement of the functions this project calls.
 *
 * A frame is [command, payload length n, n payload bytes, checksum], the checksum being the low
 * byte of the sum of the bytes before it. An acknowledgement carries one payload byte, its status
 * (0 = accepted). The settings payload is text, "name=value" entries joined by ';'.
 * Each function answers JSON: {"data":...,"status":0}, or a non-zero status with no data when
 * it can't encode or decode.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum {
    CMD_AUTHORIZE = 0x01,
    CMD_INVENTORY_NUM = 0x02,
    CMD_VERSION = 0x03,
    CMD_READ_SETTINGS = 0x04,
    CMD_EDIT_SETTINGS = 0x05,
    CMD_CODE_ENABLE = 0x06,
    CMD_RESET = 0x07,
    CMD_RESTART = 0x08,
    CMD_CHANGE_NAME = 0x09,
    CMD_CHANGE_TIME = 0x0A,
    CMD_INVENTORY = 0x0B,
};

#define FAILURE "{\"status\":1}"

/* Each answer stays valid until the next call on the same thread; JNA copies it at once. */
static __thread char out[4096];
static __thread size_t used;

static void put(const char *format, int value) {
    used += snprintf(out + used, sizeof out - used, format, value);
}

static void put_string(const unsigned char *text, int size) {
    put("\"", 0);
    for (int i = 0; i < size; i++) {
        if (text[i] == '"' || text[i] == '\\') put("\\%c", text[i]);
        else if (text[i] < 0x20) put("\\u%04x", text[i]);
        else put("%c", text[i]);
    }
    put("\"", 0);
}

static unsigned char checksum(const unsigned char *bytes, int size) {
    unsigned sum = 0;
    for (int i = 0; i < size; i++) sum += bytes[i];
    return (unsigned char) sum;
}

static const char *frame(int command, const void *payload, int size) {
    if (size > 255) return FAILURE;
    unsigned char bytes[258] = {command, size};
    memcpy(bytes + 2, payload, size);
    bytes[size + 2] = checksum(bytes, size + 2);
    used = 0;
    put("{\"data\":[", 0);
    for (int i = 0; i < size + 3; i++) put(i ? ",%d" : "%d", bytes[i]);
    put("],\"status\":0}", 0);
    return out;
}

/* The payload length of a whole, well-summed reply to command, or -1. */
static int payload(const unsigned char *bytes, int size, int command) {
    if (size < 3 || bytes[0] != command || bytes[1] + 3 != size) return -1;
    if (checksum(bytes, size - 1) != bytes[size - 1]) return -1;
    return bytes[1];
}

const char *get_authorized_cmd(void) { return frame(CMD_AUTHORIZE, "", 0); }
const char *get_read_inventory_num_cmd(void) { return frame(CMD_INVENTORY_NUM, "", 0); }
const char *get_version_cmd(void) { return frame(CMD_VERSION, "", 0); }
const char *get_read_settings_cmd(void) { return frame(CMD_READ_SETTINGS, "", 0); }
const char *get_reset_cmd(void) { return frame(CMD_RESET, "", 0); }
const char *get_restart_cmd(void) { return frame(CMD_RESTART, "", 0); }

/* type: 0 turns every symbology off, 1 on, 2 back to the defaults. */
const char *get_code_enable_cmd(int type) {
    unsigned char value = type;
    return type >= 0 && type <= 2 ? frame(CMD_CODE_ENABLE, &value, 1) : FAILURE;
}

/* type: 0 clears the cache, 1 uploads it, 2 uploads its count. */
const char *get_inventory_cmd(int type) {
    unsigned char value = type;
    return type >= 0 && type <= 2 ? frame(CMD_INVENTORY, &value, 1) : FAILURE;
}

const char *get_change_name_cmd(const char *name) {
    int size = strlen(name);
    return size > 0 ? frame(CMD_CHANGE_NAME, name, size) : FAILURE;
}

/* time: decimal digits, sent as 8 bytes, high byte first. */
const char *get_change_time_cmd(const char *time) {
    if (*time == 0 || strspn(time, "0123456789") != strlen(time)) return FAILURE;
    unsigned long long value = strtoull(time, NULL, 10);
    unsigned char bytes[8];
    for (int i = 7; i >= 0; i--, value >>= 8) bytes[i] = value & 0xFF;
    return frame(CMD_CHANGE_TIME, bytes, 8);
}

int check_result_ok(const unsigned char *bytes, int size) {
    if (size < 3 || payload(bytes, size, bytes[0]) != 1) return -1;
    return bytes[2];
}

const char *get_read_inventory_num_result(const unsigned char *bytes, int size) {
    if (payload(bytes, size, CMD_INVENTORY_NUM) != 2) return FAILURE;
    used = 0;
    put("{\"data\":%d,\"status\":0}", bytes[2] << 8 | bytes[3]);
    return out;
}

const char *get_version_result(const unsigned char *bytes, int size) {
    int n = payload(bytes, size, CMD_VERSION);
    if (n < 1) return FAILURE;
    used = 0;
    put("{\"data\":", 0);
    put_string(bytes + 2, n);
    put(",\"status\":0}", 0);
    return out;
}

/* [{"name":"volume","value":"2"},...] from the settings text. */
const char *get_read_settings_result(const unsigned char *bytes, int size) {
    int n = payload(bytes, size, CMD_READ_SETTINGS);
    if (n < 0) return FAILURE;
    const unsigned char *entry = bytes + 2, *end = entry + n;
    used = 0;
    put("{\"data\":[", 0);
    while (entry < end) {
        const unsigned char *next = memchr(entry, ';', end - entry);
        if (next == NULL) next = end;
        const unsigned char *equals = memchr(entry, '=', next - entry);
        if (equals == NULL || equals == entry) return FAILURE;
        put(entry == bytes + 2 ? "{\"name\":" : ",{\"name\":", 0);
        put_string(entry, equals - entry);
        put(",\"value\":", 0);
        put_string(equals + 1, next - equals - 1);
        put("}", 0);
        entry = next + 1;
    }
    put("],\"status\":0}", 0);
    return out;
}

/*
 * The whole settings text of the reply just read, with the one entry that cmd ("name=value")
 * names set to its new value.
 */
const char *get_edit_settings_cmd(const unsigned char *bytes, int size, const char *cmd) {
    int n = payload(bytes, size, CMD_READ_SETTINGS);
    const char *value = strchr(cmd, '=');
    if (n < 0 || value == NULL || value == cmd || strpbrk(value + 1, ";=") != NULL) return FAILURE;
    int name_size = value - cmd;
    value++;
    char text[512];
    int length = 0, found = 0;
    const unsigned char *entry = bytes + 2, *end = entry + n;
    while (entry < end) {
        const unsigned char *next = memchr(entry, ';', end - entry);
        if (next == NULL) next = end;
        const char *separator = length ? ";" : "";
        if (next - entry > name_size && entry[name_size] == '=' && memcmp(entry, cmd, name_size) == 0) {
            length += snprintf(text + length, sizeof text - length, "%s%.*s=%s", separator, name_size, cmd, value);
            found = 1;
        } else {
            length += snprintf(text + length, sizeof text - length, "%s%.*s", separator, (int) (next - entry), entry);
        }
        if (length >= (int) sizeof text) return FAILURE;
        entry = next + 1;
    }
    return found ? frame(CMD_EDIT_SETTINGS, text, length) : FAILURE;
}
