/*
 * Builds and caches the single Retrofit instance used by the request helpers, on an OkHttp client
 * whose interceptors rewrite each call before it is sent. The first interceptor merges fixed app
 * and device values and a timestamp into the query string or the form body, then adds a natively
 * computed signature, two IMEI values and, for logged-in users, an Authorization header. A second
 * interceptor cancels repeats of a URL, and the last one logs full bodies through print.
 */
package com.welvimex.guessmusic.request

import android.os.Build
import android.util.Log
import com.healthbox.cnframework.HBApplication
import com.healthbox.nativeutils.HBNativeUtils
import com.leon.channel.helper.ChannelReaderUtil
import com.welvimex.guessmusic.Constants
import com.welvimex.guessmusic.UserInfoManager
import com.welvimex.guessmusic.common.utils.DeviceIdUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

object RequestManager {
    /**
     * Only the connect timeout is set; read and write timeouts keep OkHttp's defaults.
     */
    private const val DEFAULT_TIMEOUT:Long = 60
    private const val REQUEST_SUCCESS_CODE = 0
    private var localRetrofit : Retrofit? = null
    /**
     * The game's server; the system property "guessmusic.baseUrl" points a run or a test elsewhere.
     */
    val baseUrl: String = System.getProperty("guessmusic.baseUrl") ?: "https://api.example"
    /**
     * Falls back to the fixed channel when the library finds none; the value is read once and then
     * sent with every request as channel_id.
     */
    val channelId: String = ChannelReaderUtil.getChannel(HBApplication.context) ?: "004"
    /**
     * Evaluated once, when the object is first used, so the device id and the other values stay
     * fixed for the life of the process.
     */
    private val requestBaseParameter = mapOf(
            "os" to Build.VERSION.SDK_INT.toString(),
            "version" to "1.0.4",
            "app_id" to Constants.appId,
            "channel_id" to channelId,
            "device_id" to DeviceIdUtil.createDeviceId(HBApplication.context)
    )

    /**
     * Splits text into 2000-character log entries under one tag; a 4500-character body is logged
     * as 2000, 2000 and 500.
     */
    fun print(str: String) {
        var str = str
        while (str.length > 2000) {
            Log.d("RequestManager", str.substring(0, 2000))
            str = str.substring(2000)
        }
        Log.d("RequestManager", str)
    }

    fun getRetrofit(): Retrofit {
        // The first call builds and stores the client; every later call returns the stored
        // instance, so interceptor changes only apply before that first call.
        if (localRetrofit == null) {
            val builder = OkHttpClient.Builder().connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            // Adds the common parameters, the signature and the device ids to every request,
            // plus the Authorization header when the user is logged in.
            builder.addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    // Copies the shared map so that adding the per-request timestamp never changes
                    // requestBaseParameter.
                    val requestMap = HashMap<String, String>(requestBaseParameter)
                    // Whole seconds, so 1234567 ms becomes "1234".
                    requestMap["timestamp"] = (System.currentTimeMillis() / 1000).toString()
                    val requestBuilder: Request.Builder
                    if (request.method == "POST") {
                        // Only the first part of the incoming multipart body is carried over; the
                        // signature, the IMEI fields and the common parameters follow it as
                        // form-data parts.
                        if (request.body is MultipartBody) {
                            val body = MultipartBody.Builder()
                            body.setType(MultipartBody.FORM)
                            body.addPart((request.body as MultipartBody).part(0))

                            // The signature is derived only from requestMap, which holds the
                            // common parameters and the timestamp, not from the call's own fields
                            // or the IMEI values.
                            val requestString = HBNativeUtils.getEncodeRequestString(requestMap,HBApplication.context)
                            body.addFormDataPart("sign", requestString)

                            val imei = DeviceIdUtil.getIMEI(HBApplication.context)
                            body.addFormDataPart("imei", imei)

                            val imeiDeviceId = DeviceIdUtil.createImeiDeviceId(HBApplication.context)
                            body.addFormDataPart("imei_device_id", imeiDeviceId)

                            for ((key, value) in requestMap) {
                                body.addFormDataPart(key, value)
                            }
                            requestBuilder = request.newBuilder().post(body.build())
                        } else {
                            // The call's own form fields are copied first and the common fields
                            // are appended after them; a POST with no form body, such as
                            // signCreate, ends up with only the added fields.
                            val body = FormBody.Builder()
                            if (request.body is FormBody) {
                                val bodyForm = request.body as FormBody
                                for (i in 0 until bodyForm.size) {
                                    body.addEncoded(
                                            bodyForm.encodedName(i),
                                            bodyForm.encodedValue(i)
                                    )
                                }
                            }
                            for ((key, value) in requestMap) {
                                body.addEncoded(key, value)
                            }

                            val requestString = HBNativeUtils.getEncodeRequestString(requestMap,HBApplication.context)
                            body.addEncoded("sign", requestString)

                            val imei = DeviceIdUtil.getIMEI(HBApplication.context)
                            body.addEncoded("imei", imei)

                            val imeiDeviceId = DeviceIdUtil.createImeiDeviceId(HBApplication.context)
                            body.addEncoded("imei_device_id", imeiDeviceId)

                            requestBuilder = request.newBuilder().post(body.build())
                        }
                    } else {
                        // For GET and other methods, the parameters go into the query string, and
                        // any query parameters the call already has stay in place.
                        val httpUrl = request.url.newBuilder()
                        for ((key, value) in requestMap) {
                            httpUrl.addQueryParameter(key, value)
                        }
                        val requestString = HBNativeUtils.getEncodeRequestString(requestMap,HBApplication.context)
                        httpUrl.addQueryParameter("sign", requestString)

                        val imei = DeviceIdUtil.getIMEI(HBApplication.context)
                        httpUrl.addQueryParameter("imei", imei)

                        val imeiDeviceId = DeviceIdUtil.createImeiDeviceId(HBApplication.context)
                        httpUrl.addQueryParameter("imei_device_id", imeiDeviceId)

                        requestBuilder = request.newBuilder().url(httpUrl.build())
                    }
                    // Added after the body or URL rewrite; addHeader appends, so a header set on
                    // the call itself would be sent as well.
                    if (UserInfoManager.isLogin) {
                        val authorization = UserInfoManager.authorization
                        requestBuilder.addHeader("Authorization", authorization)
                    }

                    return chain.proceed(requestBuilder.build())
                }
            })

            // Cancels a call when the same URL was requested less than 10 ms before.
            builder.addInterceptor(object : Interceptor {
                // Keyed by the full URL string; for GETs this includes the query parameters added
                // above, so two URLs only match when their timestamp second is also the same,
                // while POST bodies never take part in the comparison.
                val requestTimes: MutableMap<String, Long> = ConcurrentHashMap()
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request : Request = chain.request()
                    // A URL with no entry counts as time 0, so its first request is never treated
                    // as a repeat.
                    val lastTime = requestTimes[request.url.toString()] ?: 0L
                    val timeDuration = System.currentTimeMillis() - lastTime
                    if(timeDuration < 10){
                        chain.call().cancel()
                    }else{
                        requestTimes[request.url.toString()] = System.currentTimeMillis()
                    }
                    return chain.proceed(request)
                }
            })

            // Added last, so it logs the rewritten request with its added parameters and headers.
            builder.addInterceptor(HttpLoggingInterceptor(PrettyJsonLogger()).setLevel(HttpLoggingInterceptor.Level.BODY))

            // The interceptors run in the order they were added: parameters first, then the
            // duplicate check on the rewritten URL, then the logging.
            val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(builder.build())
                    .build()

            localRetrofit = retrofit
            return retrofit
        } else {
            return  localRetrofit!!
        }
    }
}
