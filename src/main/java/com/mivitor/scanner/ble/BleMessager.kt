/*
 * Builds, sends and decodes command exchanges with a BLE scanner device, one GATT task at a time.
 * Each public operation gets command bytes from CmdJNA as JSON, wraps them in a BleTask, and
 * attaches a parseHandler that turns reply bytes into a BleParseEvent. It also attaches a
 * completion that decodes the reply and reports a Result. The task is then handed to the shared
 * taskManager. Replies reach that manager through the notification callback registered in connect,
 * which chains straight into authorized. Multi-step operations such as editing settings or writing
 * a LUA script nest their next step inside the previous step's completion, so the steps run in
 * sequence.
 */
package com.mivitor.scanner.ble

import android.util.Log
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.exception.BleException
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken

class BleMessager {
    /**
     * The wrapped scanner device; its inner device is what the notify subscription in connect is
     * opened on.
     */
    val device: BleScannerDevice

    constructor(device: BleScannerDevice) {
        this.device = device
        // One BleTaskManager per messager, bound to the same device. Every task built below goes
        // through it, and notification data is fed back into it.
        this.taskManager = BleTaskManager(this.device)
    }

    internal val taskManager: BleTaskManager

    /**
     * All characteristics except the battery one sit under serviceUUID. Replies arrive on
     * notifyUUID, authorization is written to authUUID, hardware info is read from hardwareUUID,
     * and all other commands are written to writeUUID.
     */
    companion object {
        const val serviceUUID = "0000ff00-0000-1000-8000-00805f9b34fb"
        const val notifyUUID = "0000ff01-0000-1000-8000-00805f9b34fb" // service:serviceUUID
        const val authUUID = "0000ff05-0000-1000-8000-00805f9b34fb" // service:serviceUUID

        const val batteryServiceUUID = "0000180f-0000-1000-8000-00805f9b34fb"
        const val batteryUUID = "00002a19-0000-1000-8000-00805f9b34fb" // service:batteryServiceUUID

        const val hardwareUUID = "0000ff02-0000-1000-8000-00805f9b34fb" // service:serviceUUID

        const val writeUUID = "0000ff04-0000-1000-8000-00805f9b34fb" // service:serviceUUID
    }

    // MARK: Connect
    /// 连接设备
    /// - Parameters:
    ///   - completion: 完成回调
    internal fun connect(completion: (Result<Unit>) -> Unit) {
        // Subscribes to notifications first; authorization is sent only after the subscription
        // succeeds. A notify failure reports code 1 without sending any command.
        BleListManager.manager.notify(
            device.device,
            serviceUUID,
            notifyUUID,
            object : BleNotifyCallback() {
                override fun onNotifySuccess() {
                    authorized(completion)
                }

                override fun onNotifyFailure(exception: BleException?) {
                    // A null BleException still yields a failure, carrying the fallback text
                    // instead of the library description.
                    val ex = BleScannerException(1, exception?.description ?: "Connect failure")
                    completion.invoke(Result.failure(ex))
                }

                override fun onCharacteristicChanged(data: ByteArray?) {
                    Log.d("ScannerBridge", "Notify 00----- data: ${data?.contentToString()}")
                    // Every notification chunk, including null, is forwarded to the task manager,
                    // which hands it to the active task's parseHandler.
                    taskManager.receiveData(data)
                }
            })
    }

    /// 发送授权命令
    /// - Parameters:
    ///   - completion: 完成回调
    internal fun authorized(completion: (Result<Unit>) -> Unit) {
        val gson = Gson()
        val json = CmdJNA.getInstance().get_authorized_cmd()
        // The JSON's data list of bytes becomes the payload; its status field is not checked here,
        // unlike in sendData.
        val cmd = gson.fromJson<CmdBytesResult<Byte>>(
            json,
            object : TypeToken<CmdBytesResult<Byte>?>() {

            }.type
        )

        // Authorization is written to authUUID, while every other command in this class uses
        // writeUUID.
        val task = BleTask(serviceUUID, authUUID, cmd.data.toByteArray())
        Log.d("ScannerBridge", "authorized start")
        task.parseHandler = {
            BleParseEvent.Success(it ?: byteArrayOf())
        }
        task.completion = {
            Log.d("ScannerBridge", "authorized end")
            if (it.isSuccess) {
                val value = it.getOrNull()
                Log.d("ScannerBridge", "Authorized json: ---  success: ${value?.contentToString()}")
                // connect's completion succeeds only here, so a caller sees success only after
                // both the notify subscription and the authorization exchange.
                completion(Result.success(Unit))
            } else {
                val exception = it.exceptionOrNull() ?: BleScannerException(1, "Authorized failure")
                completion(Result.failure(exception))
                Log.d("ScannerBridge", "Authorized json: ---  failure: ${exception.message}")
            }
        }

        taskManager.addTask(task)
    }

    // MARK: Setup
    /// 获取电池信息
    /// - Parameter completion: 完成回调返回电池信息
    fun getBatteryInfo(completion: (Result<Int>) -> Unit) {
        // A Read task with an empty payload: the battery level comes from reading the
        // characteristic, not from a command reply.
        val task = BleTask(batteryServiceUUID, batteryUUID, byteArrayOf(), BleTaskMethod.Read)
        task.completion = {
            if (it.isSuccess) {
                val value = it.getOrNull()
                // Only the first byte is used, converted as a signed byte. A null read reports 0
                // rather than a failure.
                val battery = value?.first()?.toInt() ?: 0
                completion(Result.success(battery))
            } else {
                val exception =
                    it.exceptionOrNull() ?: BleScannerException(1, "Get battery info failure")
                completion(Result.failure(exception))
            }
        }

        taskManager.addTask(task)
    }

    // MARK: Utils
    /// 获取硬件信息
    /// - Parameter completion: 完成回调返回硬件信息
    fun getHardwareInfo(completion: (Result<String>) -> Unit) {
        val task = BleTask(serviceUUID, hardwareUUID, byteArrayOf(), BleTaskMethod.Read)
        task.completion = {
            if (it.isSuccess) {
                val bs = it.getOrNull()
                var version: String = ""
                if (bs != null) {
                    // A null read gives an empty string, so success never carries a null version.
                    version = String(bs, Charsets.UTF_8)
                }
                completion(Result.success(version))
            } else {
                val exception =
                    it.exceptionOrNull() ?: BleScannerException(1, "Get hardware info failure")
                completion(Result.failure(exception))
            }
        }

        taskManager.addTask(task)
    }

    /// 获取设备缓存数量
    /// - Parameter completion: 完成回调返回缓存数量
    fun getInventoryNum(completion: (Result<Int>) -> Unit) {
        val gson = Gson()
        val json = CmdJNA.getInstance().get_read_inventory_num_cmd()
        val cmd = gson.fromJson<CmdBytesResult<Byte>>(
            json,
            object : TypeToken<CmdBytesResult<Byte>?>() {

            }.type
        )

        // No status check is made on cmd; whatever bytes the JSON holds are written.
        val task = BleTask(serviceUUID, writeUUID, cmd.data.toByteArray())
        task.parseHandler = {
            Log.d("ScannerBridge", "Get inventory num parseHandler: ${it}")
            if (it == null) {
                BleParseEvent.Error(BleScannerException(1, "Get inventory num failure"))
            } else {
                BleParseEvent.Success(it)
            }
        }
        task.completion = {
            Log.d("ScannerBridge", "Get inventory num completion: ${it}")
            if (it.isSuccess) {
                val value = it.getOrNull()
                if (value == null) {
                    completion(Result.failure(BleScannerException(1, "Get inventory num failure")))
                } else {
                    // The whole reply and its length go to CmdJNA for decoding. The JSON it
                    // returns must carry a status and an integer data field.
                    val result = CmdJNA.getInstance()
                        .get_read_inventory_num_result(value, value.size)
                    Log.d("ScannerBridge", "Get inventory num result: ${result}")
                    val decoded = gson.fromJson<CmdValueResult<Int>>(
                        result,
                        object : TypeToken<CmdValueResult<Int>?>() {

                        }.type
                    )

                    // A transport success can still fail here when the decoder's status is
                    // non-zero; only status 0 yields the count.
                    if (decoded.status != 0) {
                        completion(Result.failure(BleScannerException(1, "Get inventory num failure")))
                    } else {
                        Log.d("ScannerBridge", "Get inventory num result: ${decoded.data.toInt()}")
                        completion(Result.success(decoded.data))
                    }
                }

            } else {
                val exception =
                    it.exceptionOrNull() ?: BleScannerException(1, "Get inventory num failure")
                completion(Result.failure(exception))
            }
        }

        taskManager.addTask(task)
    }

    /// 获取版本信息
    /// - Parameter completion: 完成回调返回版本信息
    fun getVersion(completion: (Result<String>) -> Unit) {
        val gson = Gson()
        val json = CmdJNA.getInstance().get_version_cmd()
        val cmd = gson.fromJson<CmdBytesResult<Byte>>(
            json,
            object : TypeToken<CmdBytesResult<Byte>?>() {

            }.type
        )

        val task = BleTask(serviceUUID, writeUUID, cmd.data.toByteArray())
        task.parseHandler = {
            Log.d("ScannerBridge", "Get version parseHandler: ${it}")
            if (it == null) {
                BleParseEvent.Error(BleScannerException(1, "Get version failure"))
            } else {
                BleParseEvent.Success(it)
            }
        }
        task.completion = {
            Log.d("ScannerBridge", "Get version completion: ${it}")
            if (it.isSuccess) {
                val value = it.getOrNull()
                if (value == null) {
                    completion(Result.failure(BleScannerException(1, "Get version failure")))
                } else {
                    // Decoding follows the same status rule as the inventory count: non-zero
                    // status means failure, and status 0 passes data through as the version
                    // string.
                    val result = CmdJNA.getInstance().get_version_result(value, value.size)
                    val decoded = gson.fromJson<CmdValueResult<String>>(
                        result,
                        object : TypeToken<CmdValueResult<String?>?>() {

                        }.type
                    )

                    if (decoded.status != 0) {
                        completion(Result.failure(BleScannerException(1, "Get version failure")))
                    } else {
                        Log.d("ScannerBridge", "Get version result: ${decoded.data}")
                        completion(Result.success(decoded.data))
                    }
                }

            } else {
                val exception =
                    it.exceptionOrNull() ?: BleScannerException(1, "Get inventory num failure")
                completion(Result.failure(exception))
            }
        }

        taskManager.addTask(task)
    }

    /// 获取设置信息
    /// - Parameter completion: 完成回调返回设置信息
    fun getSettingInfo(completion: (Result<List<Map<String, String>>>) -> Unit) {
        _getSettingInfo {
            if (it.isSuccess) {
                // A null success value is treated like status 1, so it ends in failure. Every
                // failure path collapses into the same generic exception, dropping the original
                // cause.
                val reading = it.getOrNull() ?: Triple(1, emptyList(), byteArrayOf())
                val status = reading.first
                val list = reading.second
                if (status == 0) {
                    completion(Result.success(list))
                } else {
                    completion(Result.failure(BleScannerException(1, "Get Setting failure")))
                }
            } else {
                completion(Result.failure(BleScannerException(1, "Get Setting failure")))
            }
        }
    }

    /**
     * Returns a Triple of decoder status, settings list and the raw reply bytes. The raw bytes are
     * kept so setSettingInfo can build an edit command from the device's current settings.
     */
    private fun _getSettingInfo(completion: (Result<Triple<Int, List<Map<String, String>>, ByteArray>>) -> Unit) {
        val gson = Gson()
        val json = CmdJNA.getInstance().get_read_settings_cmd()
        val cmd = gson.fromJson<CmdBytesResult<Byte>>(
            json,
            object : TypeToken<CmdBytesResult<Byte>?>() {

            }.type
        )

        val task = BleTask(serviceUUID, writeUUID, cmd.data.toByteArray())
        // Created once per call and captured by parseHandler, so bytes from successive
        // notification chunks accumulate across handler calls.
        val received = mutableListOf<Byte>()
        task.parseHandler = {
            Log.d("ScannerBridge", "Get Setting parseHandler: ${it}")
            received.addAll(it?.toList() ?: emptyList())
            if (received.count() < 5) {
                // At least 5 bytes are needed before the length byte is trusted; shorter buffers
                // keep the task waiting.
                BleParseEvent.Loading
            } else {
                // The second byte holds the payload length; 3 bytes of framing are added
                val count = (received[1].toInt() and 0xFF) + 3
                if (received.count() < count) {
                    BleParseEvent.Loading
                } else {
                    // Example: if received[1] is 0x20, count is 32 + 3 = 35. With 20 bytes
                    // buffered the result is Loading; once 40 bytes are buffered, only the first
                    // 35 are passed on. The and 0xFF keeps a byte like 0xC8 as 200, giving 203,
                    // instead of going negative.
                    val data = received.slice(0..<count)
                    BleParseEvent.Success(data.toByteArray())
                }
            }
        }
        task.completion = {
            Log.d("ScannerBridge", "Get Setting completion: ${it}")
            if (it.isSuccess) {
                val value = it.getOrNull()
                if (value == null) {
                    completion(Result.failure(BleScannerException(1, "Get Setting failure")))
                } else {
                    val result = CmdJNA.getInstance().get_read_settings_result(value, value.size)
                    val decoded = gson.fromJson<Map<String, Any?>>(
                        result,
                        object : TypeToken<Map<String, Any?>?>() {

                        }.type
                    )

                    // A missing or non-numeric status defaults to 1, which getSettingInfo and
                    // setSettingInfo treat as failure.
                    val status = decoded["status"] as? Number ?: 1
                    // Non-map entries in data are dropped. The cast to string maps is not checked
                    // per value, so values are whatever Gson produced.
                    val settings = ((decoded["data"] as? List<*>)?.filterIsInstance<Map<*, *>>()
                        ?: listOf()) as List<Map<String, String>>
                    Log.d("ScannerBridge", "Get settings result: ${settings}")
                    // Success here only means a reply was decoded; the caller must still check the
                    // status in the first slot.
                    completion(Result.success(Triple(status.toInt(), settings, value)))
                }

            } else {
                val exception =
                    it.exceptionOrNull() ?: BleScannerException(1, "Get Setting failure")
                completion(Result.failure(exception))
            }
        }

        taskManager.addTask(task)
    }

    /// 设置设备信息
    /// - Parameters:
    ///   - cmd: 命令
    ///   - completion: 完成回调返回结果
    fun setSettingInfo(cmd: String, completion: (Result<List<Map<String, String>>>) -> Unit) {
        // The refreshed settings read after the write are discarded; on success this overload
        // always reports an empty list.
        setSettingInfo(cmd, true) {
            if (it.isSuccess) {
                completion(Result.success(listOf()))
            } else {
                val e = it.exceptionOrNull() ?: BleScannerException(1, "Set setting failure")
                completion(Result.failure(e))
            }
        }
    }

    /// 设置设备信息
    /// - Parameters:
    ///   - cmd: 命令
    ///   - isNeedRefresh: 是否需要刷新
    ///   - completion: 完成回调返回结果
    private fun setSettingInfo(
        cmd: String,
        isNeedRefresh: Boolean,
        completion: (Result<Triple<Int, List<Map<String, String>>, ByteArray>>) -> Unit
    ) {
        // Steps run in order: read the current settings, build and write an edit command from the
        // raw bytes, then optionally read again. Each step starts only inside the previous one's
        // completion.
        _getSettingInfo {
            if (it.isSuccess) {
                val reading = it.getOrNull() ?: Triple(1, emptyList(), byteArrayOf())
                val status = reading.first
                val data = reading.third
                if (status == 0) {
                    // reading.third is the exact frame sliced by _getSettingInfo's parseHandler,
                    // so the edit command is built from the current device state.
                    setSettingInfo(data, cmd) {
                        if (it.isSuccess) {
                            if (isNeedRefresh) {
                                // With refresh, the final result is the second read's Triple,
                                // including its own status.
                                _getSettingInfo(completion)
                            } else {
                                // Without refresh, success is reported with status 0 and empty
                                // contents.
                                completion(Result.success(Triple(0, emptyList(), byteArrayOf())))
                            }

                        } else {
                            // The write step's own exception is replaced by a generic one.
                            completion(Result.failure(BleScannerException(1, "Set setting failure")))
                        }
                    }
                } else {
                    completion(Result.failure(BleScannerException(1, "Set setting failure")))
                }
            } else {
                completion(Result.failure(BleScannerException(1, "Set setting failure")))
            }
        }
    }

    /// 设置设备信息
    /// - Parameters:
    ///   - data: 数据
    ///   - cmd: 命令
    ///   - completion: 完成回调返回结果
    private fun setSettingInfo(data: ByteArray, cmd: String, completion: (Result<Unit>) -> Unit) {
        Log.d("ScannerBridge", "Set Setting data: ${data.contentToString()}")
        val gson = Gson()
        // The current settings bytes, their length and the caller's cmd string are combined into
        // one edit command.
        val json = CmdJNA.getInstance().get_edit_settings_cmd(data, data.size, cmd)
        val editCmd = gson.fromJson<CmdBytesResult<Byte>>(
            json,
            object : TypeToken<CmdBytesResult<Byte>?>() {

            }.type
        )

        // A non-zero status stops the call before any task is queued.
        if (editCmd.status != 0) {
            completion(Result.failure(BleScannerException(1, "Set setting failure")))
            return
        }

        val task = BleTask(serviceUUID, writeUUID, editCmd.data.toByteArray())
        task.parseHandler = {
            Log.d("ScannerBridge", "Set Setting parseHandler: ${it}")
            if (it == null) {
                BleParseEvent.Error(BleScannerException(1, "Set setting failure"))
            } else {
                // Any non-null reply is accepted; unlike sendData, no result check is run on it.
                BleParseEvent.Success(it)
            }
        }
        task.completion = {
            Log.d("ScannerBridge", "Set Setting completion: ${it}")
            if (it.isSuccess) {
                val value = it.getOrNull()
                if (value == null) {
                    completion(Result.failure(BleScannerException(1, "Get version failure")))
                } else {
                    Log.d("ScannerBridge", "Set setting result: ${value.contentToString()}")
                    completion(Result.success(Unit))
                }

            } else {
                val exception =
                    it.exceptionOrNull() ?: BleScannerException(1, "Set Setting failure")
                completion(Result.failure(exception))
            }
        }

        taskManager.addTask(task)
    }

    // MARK: Code
    /// 关闭所有码制
    /// - Parameters:
    ///   - type: 类型
    ///   - completion: 完成回调返回结果
    fun closeAllCode(type: Int, completion: (Result<Unit>) -> Unit) {
        setCode(0, completion)
    }

    /// 打开所有码制
    /// - Parameters:
    ///   - type: 类型
    ///   - completion: 完成回调返回结果
    fun openAllCode(type: Int, completion: (Result<Unit>) -> Unit) {
        setCode(1, completion)
    }

    /// 重置所有码制
    /// - Parameter completion: 完成回调返回结果
    fun resetAllCode(completion: (Result<Unit>) -> Unit) {
        setCode(2, completion)
    }

    /// 设置码制
    /// - Parameters:
    ///   - type: 类型
    ///   - completion: 完成回调返回结果
    private fun setCode(type: Int, completion: (Result<Unit>) -> Unit) {
        // type is passed unchanged to the command builder; the public callers use 0, 1 and 2.
        val json = CmdJNA.getInstance().get_code_enable_cmd(type)
        sendData(json, completion)
    }

    // MARK: Other
    /// 还原出厂设置
    /// - Parameter completion: 完成回调返回结果
    fun setReset(completion: (Result<Unit>) -> Unit) {
        // The reset, restart, rename, time and inventory commands all share sendData, so they
        // follow the same status and reply checks.
        val json = CmdJNA.getInstance().get_reset_cmd()
        sendData(json, completion)
    }

    /// 重启设备
    /// - Parameter completion: 完成回调返回结果
    fun setRestart(completion: (Result<Unit>) -> Unit) {
        val json = CmdJNA.getInstance().get_restart_cmd()
        sendData(json, completion)
    }

    /// 修改设备名称
    /// - Parameters:
    ///   - name: 名称
    ///   - completion: 完成回调返回结果
    fun setName(name: String, completion: (Result<Unit>) -> Unit) {
        val json = CmdJNA.getInstance().get_change_name_cmd(name)
        sendData(json, completion)
    }

    /// 修改时间
    /// - Parameters:
    ///   - time: 时间
    ///   - completion: 完成回调返回结果
    fun setTime(time: Long, completion: (Result<Unit>) -> Unit) {
        Log.d("ScannerBridge", "changeTime")
        // The time is passed to the builder as its decimal string.
        val json = CmdJNA.getInstance().get_change_time_cmd(time.toString())
        sendData(json, completion)
    }

    // MARK: Inventory
    /// 清除缓存
    /// - Parameter completion: 完成后的回调
    fun inventoryClearCache(completion: (Result<Unit>) -> Unit) {
        setInventory(0, completion)
    }

    /// 上传条码
    /// - Parameter completion: 完成后的回调
    fun inventoryUploadCache(completion: (Result<Unit>) -> Unit) {
        setInventory(1, completion)
    }

    /// 获取设备缓存数量
    /// - Parameter completion: 完成后的回调
    fun inventoryUploadCacheNumber(completion: (Result<Unit>) -> Unit) {
        setInventory(2, completion)
    }

    /// 上传盘存信息
    /// - Parameters:
    ///   - type: 0:清除缓存、1:上传条码、2:获取设备缓存数量
    ///   - completion: 完成后的回调
    private fun setInventory(type: Int, completion: (Result<Unit>) -> Unit) {
        Log.d("ScannerBridge", "changeTime")
        // The type goes straight to the command builder, then through sendData's checks.
        val json = CmdJNA.getInstance().get_inventory_cmd(type)
        sendData(json, completion)
    }

    // MARK: - Send Data
    /// 发送数据
    /// - Parameters:
    ///   - json: json字符串
    ///   - completion: 完成后的回调
    private fun sendData(json: String, completion: (Result<Unit>) -> Unit) {
        // Common path for one-shot commands. A non-zero status from the builder fails at once;
        // otherwise the bytes are written and the reply must pass check_result_ok.
        val gson = Gson()
        val cmd = gson.fromJson<CmdBytesResult<Byte>>(
            json,
            object : TypeToken<CmdBytesResult<Byte>?>() {

            }.type
        )

        if (cmd.status != 0) {
            completion(Result.failure(BleScannerException(1, "Send data failure")))
            return
        }

        val task = BleTask(serviceUUID, writeUUID, cmd.data.toByteArray())
        task.parseHandler = {
            Log.d("ScannerBridge", "Send data parseHandler: ${it}")
            if (it == null) {
                BleParseEvent.Error(BleScannerException(1, "Send data failure"))
            } else {
                // A result of 0 means the reply was accepted. Any other value turns the reply into
                // an Error event.
                val result = CmdJNA.getInstance().check_result_ok(it, it.size)
                if (result != 0) {
                    BleParseEvent.Error(BleScannerException(1, "Send data failure"))
                } else {
                    BleParseEvent.Success(it)
                }
            }
        }
        task.completion = {
            Log.d("ScannerBridge", "Send data completion: ${it}")
            if (it.isSuccess) {
                val value = it.getOrNull()
                if (value == null) {
                    completion(Result.failure(BleScannerException(1, "Send data failure")))
                } else {
                    Log.d("ScannerBridge", "Send data result: ${value.contentToString()}")
                    // Success carries no data; the reply bytes are only logged.
                    completion(Result.success(Unit))
                }

            } else {
                val exception =
                    it.exceptionOrNull() ?: BleScannerException(1, "Send data failure")
                completion(Result.failure(exception))
            }
        }

        taskManager.addTask(task)
    }

    // MARK: - Write LUA
    /**
     * Write LUA script to BLE device.
     *
     * The script is converted into update packets, which are sent one by one,
     * followed by the end command.
     *
     * @param lua The LUA script content as a string.
     * @param completion A closure that will be called when the operation completes.
     *                   It receives a Result indicating success or failure.
     */

    private fun writeLua(lua: String, completion: (Result<Unit>) -> Unit) {
        // Converts the script into update packets plus an end command, writes all packets in
        // order, then the end command. The first failure stops the chain and is passed to
        // completion.
        val result = CmdJNA.getInstance().get_lua_cmd(lua)
        // LONG_OR_DOUBLE makes Gson return integral JSON numbers as Long instead of Double, so the
        // packet values below convert to bytes without going through doubles.
        val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
        val decoded = gson.fromJson<Map<String, Any?>>(
            result,
            object : TypeToken<Map<String, Any?>?>() {

            }.type
        )

        val status = decoded["status"] as? Number ?: 1
        val data = decoded["data"] as? Map<String, Any?>
        // A missing data object is checked before the status, so either one alone fails the call.
        if (data == null) {
            completion(Result.failure(BleScannerException(1, "writeLua failure")))
            return
        }

        if (status.toInt() != 0) {
            completion(Result.failure(BleScannerException(1, "writeLua failure")))
            return
        }

        // Absent or wrong-typed fields become empty lists. With no packets, the chain goes
        // straight to the end command; with no end_cmd, an empty payload is written.
        val packetList = (data["update_packets"] as? List<List<Number>>) ?: emptyList()
        val cmdList = (data["end_cmd"] as? List<Number>) ?: emptyList()
        // toByte keeps only the low 8 bits, so a value such as 200 is sent as -56.
        val cmdData = cmdList.map({ it.toByte() }).toByteArray()
        // writeLuaFinish runs only after writeLuaData reports success for the last packet.
        writeLuaData(packetList, 0) {
            if (it.isSuccess) {
                writeLuaFinish(cmdData) {
                    if (it.isSuccess) {
                        completion(Result.success(Unit))
                    } else {
                        val e = it.exceptionOrNull() ?: BleScannerException(1, "writeLua failure")
                        completion(Result.failure(e))
                    }
                }
            } else {
                val e = it.exceptionOrNull() ?: BleScannerException(1, "writeLua failure")
                completion(Result.failure(e))
            }
        }
    }

    /**
     * Handles LUA file data packet processing recursively
     */
    private fun writeLuaData(
        packets: List<List<Number>>,
        index: Int,
        completion: (Result<Unit>) -> Unit,
    ) {
        // The recursion ends when index passes the last packet. An empty list succeeds immediately
        // without writing anything.
        if (index >= packets.count()) {
            completion(Result.success(Unit))
            return
        }

        // Each packet is a list of JSON numbers, narrowed to bytes the same way as the end
        // command.
        val data = packets[index].map({ it.toByte() }).toByteArray()
        val task = BleTask(serviceUUID, writeUUID, data)
        // Packets are sent with isSplit false; the end-command task in writeLuaFinish leaves the
        // default.
        task.isSplit = false
        task.parseHandler = {
            Log.d("ScannerBridge", "writeLuaData parseHandler: ${it}")
            if (it == null) {
                Log.d("ScannerBridge", "writeLuaData parseHandler failure")
                BleParseEvent.Error(BleScannerException(1, "writeLuaData failure"))
            } else {
                // Each packet must be acknowledged with a reply that passes check_result_ok before
                // the next one is queued.
                val status = CmdJNA.getInstance().check_result_ok(it, it.size)
                if (status != 0) {
                    Log.d("ScannerBridge", "writeLuaData parseHandler failure")
                    BleParseEvent.Error(BleScannerException(1, "writeLuaData failure"))
                } else {
                    Log.d("ScannerBridge", "writeLuaData parseHandler success")
                    BleParseEvent.Success(it)
                }
            }
        }
        task.completion = {
            Log.d("ScannerBridge", "writeLuaData completion: ${it}")
            if (it.isSuccess) {
                val value = it.getOrNull()
                if (value == null) {
                    Log.d("ScannerBridge", "writeLuaData completion failure")
                    completion(Result.failure(BleScannerException(1, "writeLuaData failure")))
                } else {
                    Log.d("ScannerBridge", "writeLuaData completion success ${index}")
                    // The next packet is queued from inside this completion, so at most one packet
                    // task is pending at a time.
                    writeLuaData(packets, index + 1, completion)
                }

            } else {
                Log.d("ScannerBridge", "writeLuaData completion failure")
                val exception =
                    it.exceptionOrNull() ?: BleScannerException(1, "writeLuaData failure")
                completion(Result.failure(exception))
            }
        }
        taskManager.addTask(task)
    }

    /**
     * Writes the end command and succeeds only if the reply passes check_result_ok. Its result is
     * the last step of writeLua.
     */
    private fun writeLuaFinish(data: ByteArray, completion: (Result<Unit>) -> Unit) {
        val task = BleTask(serviceUUID, writeUUID, data)
        task.parseHandler = {
            Log.d("ScannerBridge", "writeLuaFinish parseHandler: ${it}")
            if (it == null) {
                Log.d("ScannerBridge", "writeLuaFinish parseHandler failure")
                BleParseEvent.Error(BleScannerException(1, "writeLuaFinish failure"))
            } else {
                // The same acceptance rule as the packet replies: 0 means accepted.
                val status = CmdJNA.getInstance().check_result_ok(it, it.size)
                if (status != 0) {
                    Log.d("ScannerBridge", "writeLuaFinish parseHandler failure")
                    BleParseEvent.Error(BleScannerException(1, "writeLuaFinish failure"))
                } else {
                    Log.d("ScannerBridge", "writeLuaFinish parseHandler success")
                    BleParseEvent.Success(it)
                }
            }
        }
        task.completion = {
            Log.d("ScannerBridge", "writeLuaFinish completion: ${it}")
            if (it.isSuccess) {
                val value = it.getOrNull()
                if (value == null) {
                    Log.d("ScannerBridge", "writeLuaFinish completion failure")
                    completion(Result.failure(BleScannerException(1, "writeLuaFinish failure")))
                } else {
                    Log.d("ScannerBridge", "writeLuaFinish completion success")
                    completion(Result.success(Unit))
                }

            } else {
                Log.d("ScannerBridge", "writeLuaFinish completion failure")
                val exception =
                    it.exceptionOrNull() ?: BleScannerException(1, "writeLuaFinish failure")
                completion(Result.failure(exception))
            }
        }
        taskManager.addTask(task)
    }
}
