// Stand-in for the game's server: an HTTP server on 127.0.0.1 (a free port) answering every
// endpoint the app calls with the {"code","msg","data"} envelope. It checks each request's sign,
// keeps every user's state (a visitor by device_id, a logged-in user by the Authorization token)
// and judges an answer by the MD5 of the right title. It also serves the songs' music and the
// logged-in users' avatars. What it received is kept in `received`.
package standin.server

import com.google.gson.Gson
import com.healthbox.nativeutils.HBNativeUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.sin

class GameServer {
    class Received(val method: String, val path: String, val params: List<Pair<String, String>>, val authorization: String?) {
        fun param(name: String) = params.lastOrNull { it.first == name }?.second
    }

    class Song(val id: Int, val title: String, val answers: List<String>)

    class User(val id: Int, val token: String?) {
        var coins = 0
        var cash = 0 // in fen
        var songIndex = 0
        var successNum = 0
        var lostStreak = 0
        var wrongMusicId = -1
        var doubleReward = 0
        val claimedTopBar = mutableSetOf<Int>()
        var day: LocalDate = LocalDate.now()
        var rightToday = 0
        var guessTaskClaimed = false
        var videoCount = 0
        var videoCooldownUntil = 0L
        var signCardSigned = false
        var signedDays = 0
        var lastSignDay: LocalDate? = null
        val withdrawals = mutableListOf<Map<String, Any>>()
    }

    val songs = listOf(
        Song(101, "青花瓷", listOf("青花瓷", "稻香", "晴天", "夜曲")),
        Song(102, "小幸运", listOf("后来", "小幸运", "倔强", "平凡之路")),
        Song(103, "月亮代表我的心", listOf("甜蜜蜜", "童年", "月亮代表我的心", "朋友")),
        Song(104, "演员", listOf("演员", "丑八怪", "绅士", "刚刚好"))
    )
    val received = CopyOnWriteArrayList<Received>()
    var latestVersionCode = 5
    var rewardVideoAdFrequency = 3
    val target = 3
    val visitors = mutableMapOf<String, User>()
    val members = mutableMapOf<String, User>()
    private var nextUserId = 1
    private lateinit var server: HttpServer
    lateinit var baseUrl: String

    fun start(): String {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
        return baseUrl
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun reset() {
        received.clear()
        visitors.clear()
        members.clear()
        latestVersionCode = 5
        rewardVideoAdFrequency = 3
    }

    fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun money(fen: Int) = "%d.%02d".format(fen / 100, fen % 100)

    private fun song(user: User) = songs[user.songIndex % songs.size]

    private fun musicUrl(song: Song) = "$baseUrl/music/${song.id}.wav"

    private fun totals(user: User) = mapOf("userTotalCoins" to user.coins, "userTotalCash" to money(user.cash))

    private fun reward(user: User, rewardType: Int, reward: String, multiple: String = "") =
        mapOf("rewardType" to rewardType, "reward" to reward, "multiple" to multiple) + totals(user)

    private fun userInfo(user: User) = mapOf(
        "id" to user.id,
        "avatar" to if (user.token == null) "" else "$baseUrl/avatar/${user.id}.png",
        "nickName" to if (user.token == null) "游客${user.id}" else "微信用户${user.id}",
        "invitationCode" to "GM${100000 + user.id}",
        "totalCoins" to user.coins,
        "totalCash" to money(user.cash),
        "coinsToMoneyExchangeRate" to 10000,
        "title1" to "提现说明",
        "description1" to "1. 金币可按比例兑换为现金\\n2. 提现1-3个工作日到账",
        "title2" to "常见问题",
        "description2" to "1. 每天猜对歌曲可签到\\n2. 登录后才能提现"
    )

    private fun taskList(user: User): List<Map<String, Any>> {
        val now = System.currentTimeMillis()
        val guessStatus = if (user.guessTaskClaimed) 2 else if (user.rightToday >= target) 1 else 0
        val videoStatus = if (user.videoCount >= 5) 2 else if (user.videoCooldownUntil > now) 3 else 0
        fun task(id: Int, title: String, reward: String, rewardType: Int, down: Int, up: Int, status: Int, seconds: Int = 0) = mapOf(
            "taskId" to id, "taskType" to 1, "musicPosition" to up, "reward" to reward, "rewardType" to rewardType, "title" to title,
            "downMusicNum" to down, "upMusicNum" to up, "status" to status, "seconds" to seconds
        )
        return listOf(
            task(1, "猜对${target}首歌", "200", 1, minOf(user.rightToday, target), target, guessStatus),
            task(2, "观看视频", "100", 1, user.videoCount, 5, videoStatus, if (videoStatus == 3) ((user.videoCooldownUntil - now + 999) / 1000).toInt() else 0),
            task(3, "玩游戏赚现金", "0.10", 2, 0, 1, 0),
            task(99, "邀请好友", "1000", 1, 0, 1, 0)
        )
    }

    private fun signList(user: User) = (1..7).map { day ->
        val status = when {
            day <= user.signedDays -> 2
            day == user.signedDays + 1 && user.lastSignDay != LocalDate.now() -> 1
            else -> 0
        }
        mapOf("checkPoint" to day, "status" to status, "adType" to if (day % 2 == 1) 2 else 3, "reward" to "${day * 100}", "rewardType" to 1)
    }

    private fun signCard(user: User) = mapOf(
        "title" to "提现签到", "desc" to "每天签到，提现更快到账",
        "currentSuccessNum" to user.rightToday, "targetSuccessNum" to target,
        "status" to if (user.signCardSigned) 2 else if (user.rightToday >= target) 1 else 0
    )

    /**
     * Answers one request: code 0 with data, or a refusal with its message.
     */
    private fun answer(request: Received, user: User?): Triple<Int, String, Any> {
        val ok = { data: Any -> Triple(0, "ok", data) }
        val refuse = { msg: String -> Triple(1, msg, emptyMap<String, Any>()) }
        val path = request.path
        if (path == "/api/user/wxLogin") {
            val member = User(nextUserId++, "token-" + md5(request.param("code") ?: ""))
            members[member.token!!] = member
            return ok(mapOf("token" to member.token, "userInfo" to userInfo(member)))
        }
        if (path.endsWith("ByAuth") && user?.token == null) return Triple(401, "请先登录", emptyMap<String, Any>())
        user ?: return Triple(400, "缺少设备信息", emptyMap<String, Any>())
        if (user.day != LocalDate.now()) {
            user.day = LocalDate.now(); user.rightToday = 0; user.guessTaskClaimed = false; user.videoCount = 0; user.signCardSigned = false
        }
        val name = path.removeSuffix("ByAuth")
        return when (name) {
            "/api/user/info" -> ok(userInfo(user))
            "/api/user/coinsToCash" -> {
                val fen = user.coins / 100
                if (fen == 0) return refuse("金币不足，继续猜歌赚金币吧")
                user.coins -= fen * 100
                user.cash += fen
                ok(totals(user))
            }
            "/api/user/feedback" -> if (request.param("content").isNullOrBlank()) refuse("反馈内容为空") else Triple(0, "感谢您的反馈", emptyMap<String, Any>())
            "/api/guessmusic/currentMusicInfo" -> {
                val song = song(user)
                ok(mapOf(
                    "successNum" to user.successNum, "pointNum" to user.songIndex + 1, "target" to target,
                    "targetOffset" to maxOf(0, target - user.successNum),
                    "music" to mapOf("id" to song.id, "musicUrl" to musicUrl(song), "answerList" to song.answers)
                ))
            }
            "/api/guessmusic/commitAnswer" -> {
                val song = song(user)
                if (request.param("musicId") != song.id.toString()) return refuse("歌曲已变化，请刷新")
                val right = request.param("answer") == md5(song.title)
                val reward = if (right) 50 else 0
                if (right) {
                    user.coins += reward; user.successNum++; user.rightToday++
                } else {
                    user.lostStreak = user.successNum; user.successNum = 0; user.wrongMusicId = song.id
                }
                user.doubleReward = reward
                user.songIndex++
                ok(reward(user, 1, "$reward", "2") + mapOf("isRight" to if (right) 1 else 0, "nextMusicUrl" to musicUrl(song(user))))
            }
            "/api/guessmusic/doubleReward" -> {
                if (user.doubleReward == 0) return refuse("奖励已领取")
                val reward = user.doubleReward
                user.coins += reward
                user.doubleReward = 0
                ok(reward(user, 1, "$reward"))
            }
            "/api/guessmusic/resetErrorMusic" -> {
                if (request.param("musicId") != user.wrongMusicId.toString()) return refuse("没有可复活的歌曲")
                user.successNum += user.lostStreak
                user.lostStreak = 0
                user.wrongMusicId = -1
                Triple(0, "复活成功", emptyMap<String, Any>())
            }
            "/api/guessmusic/fetchRedPackage" -> {
                if (user.successNum < target) return refuse("还需猜对${target - user.successNum}首歌")
                user.successNum = 0
                user.cash += 30
                ok(reward(user, 2, money(30)))
            }
            "/api/guessmusic/topTenRedPackage" -> ok((1..4).filter { it !in user.claimedTopBar }.map { mapOf("taskId" to it, "adType" to if (it % 2 == 1) 2 else 3) })
            "/api/guessmusic/fetchTopBarRedPackage" -> {
                val taskId = request.param("taskId")?.toIntOrNull() ?: 0
                if (taskId !in 1..4 || !user.claimedTopBar.add(taskId)) return refuse("红包已领取")
                user.coins += 100
                ok(reward(user, 1, "100"))
            }
            "/api/guessmusic/rewardVideoAdFrequency" -> ok(mapOf("frequency" to rewardVideoAdFrequency))
            "/api/guessmusic/everyDayTaskList" -> ok(taskList(user))
            "/api/guessmusic/everyday/fetchReward" -> {
                val task = taskList(user).firstOrNull { it["taskId"].toString() == request.param("task_id") } ?: return refuse("任务不存在")
                when {
                    task["taskId"] == 1 && task["status"] == 1 -> user.guessTaskClaimed = true
                    task["taskId"] == 2 && task["status"] == 0 -> {
                        user.videoCount++
                        user.videoCooldownUntil = System.currentTimeMillis() + 60_000
                    }
                    else -> return refuse("任务还未完成")
                }
                val rewardText = task["reward"] as String
                user.coins += rewardText.toInt()
                ok(reward(user, 1, rewardText))
            }
            "/api/guessmusic/getSignTaskList" -> ok(signList(user))
            "/api/guessmusic/sign" -> {
                val day = signList(user).firstOrNull { it["checkPoint"].toString() == request.param("checkPoint") && it["status"] == 1 } ?: return refuse("今天不能签到这一天")
                user.signedDays++
                user.lastSignDay = LocalDate.now()
                user.coins += (day["reward"] as String).toInt()
                ok(reward(user, 1, day["reward"] as String))
            }
            "/api/task/getSignCardInfo" -> ok(signCard(user))
            "/api/task/signCreate" -> {
                if (signCard(user)["status"] != 1) return refuse("还不能签到")
                user.signCardSigned = true
                Triple(0, "签到成功", emptyMap<String, Any>())
            }
            "/api/withdraw/list" -> ok(listOf("0.3", "1", "5", "10", "20", "50").map { mapOf("cash" to it) })
            "/api/withdraw/create" -> {
                val fen = request.param("cash")?.toBigDecimalOrNull()?.multiply(BigDecimal(100))?.toInt() ?: return refuse("提现金额有误")
                if (user.token == null) return refuse("请先登录")
                if (fen <= 0 || fen > user.cash) return refuse("余额不足，继续猜歌赚更多吧")
                user.cash -= fen
                user.withdrawals.add(0, mapOf("cash" to money(fen), "time" to LocalDate.now().toString(), "status" to "审核中"))
                Triple(0, "提现申请已提交，预计1-3个工作日到账", totals(user))
            }
            "/api/withdraw/records" -> ok(user.withdrawals)
            "/api/app/upgrade" -> ok(mapOf(
                "versionCode" to latestVersionCode, "versionName" to "1.0.$latestVersionCode",
                "description" to "修复已知问题", "url" to "$baseUrl/download/guessmusic-$latestVersionCode.apk"
            ))
            "/api/news/list" -> {
                val page = request.param("page")?.toIntOrNull() ?: 1
                ok((1..10).map { mapOf("id" to (page - 1) * 10 + it, "title" to "音乐资讯 第${page}页 第${it}条") })
            }
            "/api/reportPushToken" -> ok(mapOf("brandType" to request.param("brandType"), "pushToken" to request.param("pushToken")))
            else -> Triple(404, "not found", emptyMap<String, Any>())
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/music/") || path.startsWith("/avatar/")) {
            val file = synchronized(this) {
                songs.firstOrNull { path == "/music/${it.id}.wav" }?.let { "audio/wav" to tone(220.0 + 110 * songs.indexOf(it)) }
                    ?: members.values.firstOrNull { path == "/avatar/${it.id}.png" }?.let { "image/png" to avatar(it.id) }
            }
            return if (file == null) send(exchange, "text/plain", "not found".toByteArray(), 404) else send(exchange, file.first, file.second)
        }
        val body = exchange.requestBody.readBytes()
        val params = decodeForm(exchange.requestURI.rawQuery) + decodeBody(exchange.requestHeaders.getFirst("Content-Type") ?: "", body)
        val request = Received(exchange.requestMethod, path, params, exchange.requestHeaders.getFirst("Authorization"))
        received.add(request)
        val signed = listOf("os", "version", "app_id", "channel_id", "device_id", "timestamp").associateWith { request.param(it) ?: "" }
        val result = synchronized(this) {
            if (request.param("sign") != HBNativeUtils.getEncodeRequestString(signed, null)) {
                Triple(403, "签名错误", emptyMap<String, Any>())
            } else {
                val member = request.authorization?.let { members[it] }
                val deviceId = request.param("device_id")
                answer(request, member ?: deviceId?.let { visitors.getOrPut(it) { User(nextUserId++, null) } })
            }
        }
        send(exchange, "application/json; charset=utf-8", Gson().toJson(mapOf("code" to result.first, "msg" to result.second, "data" to result.third)).toByteArray())
    }

    private fun send(exchange: HttpExchange, type: String, bytes: ByteArray, status: Int = 200) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun decodeForm(text: String?): List<Pair<String, String>> =
        text.orEmpty().split("&").filter { it.isNotEmpty() }.map {
            val pair = it.split("=", limit = 2)
            URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }

    /**
     * Form bodies by their fields, multipart bodies by the name and text of each part.
     */
    private fun decodeBody(contentType: String, body: ByteArray): List<Pair<String, String>> {
        if (contentType.startsWith("application/x-www-form-urlencoded")) return decodeForm(String(body))
        val boundary = contentType.substringAfter("boundary=", "")
        if (!contentType.startsWith("multipart/") || boundary.isEmpty()) return emptyList()
        return String(body).split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }
    }

    /**
     * A logged-in user's avatar: a plain square as a PNG file, its hue set by the user's id.
     */
    private fun avatar(id: Int): ByteArray {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val color = Color.HSBtoRGB(0.08f + id * 0.17f, 0.8f, 0.95f)
        for (x in 0 until 96) for (y in 0 until 96) image.setRGB(x, y, color)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * One second of a plain 8-bit tone as a WAV file, each song's music at its own pitch.
     */
    private fun tone(hertz: Double): ByteArray {
        val rate = 8000
        val samples = ByteArray(rate) { (128 + 60 * sin(2 * Math.PI * hertz * it / rate)).toInt().toByte() }
        val out = ByteArrayOutputStream()
        fun int(value: Int, size: Int) = repeat(size) { out.write(value shr (8 * it) and 0xFF) }
        out.write("RIFF".toByteArray()); int(36 + samples.size, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(rate, 4); int(rate, 4); int(1, 2); int(8, 2)
        out.write("data".toByteArray()); int(samples.size, 4); out.write(samples)
        return out.toByteArray()
    }
}
