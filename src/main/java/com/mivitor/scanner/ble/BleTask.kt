package com.mivitor.scanner.ble

// 指令
class BleTask(
    val service: String,
    val characteristic: String,
    val bytes: ByteArray,
    val method: BleTaskMethod = BleTaskMethod.Write
) {

    // 指令完成返回值
    var completion: ((
        Result<ByteArray?>
    ) -> Unit)? = null

    // 解析返回数据
    var parseHandler: ((ByteArray?) -> BleParseEvent)? = null

    // 是否接收下一次蓝牙的消息
    var isNotify: Boolean = true

    // 是否拆包发送
    var isSplit: Boolean = true
}
