/*
 * Declares the server's endpoints as a Retrofit interface and offers three helpers that enqueue
 * the services calls. api builds a new Retrofit instance on every read, from the current server
 * URL and one shared OkHttpClient, with Gson for JSON. Callbacks are posted to the main thread
 * through MainApplication.mainHandler instead of Retrofit's own executor. Each helper sends
 * AppUserManager.userNumber as the number query parameter. Retrofit leaves out a query parameter
 * whose value is null, so a null number sends no number at all.
 */
package com.zalrebex.project.core.services.impl

import com.google.gson.internal.LinkedTreeMap
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.ZangiProfile
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.ZangiUserBalance
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.screens.register.DeviceData
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's server calls (Retrofit) at ZangiHTTPServices.serverUrl. Each names the user by the
 * registered number; enqueued calls answer on the main thread.
 */
object HTTPServices {

    interface Api {
        /**
         * Each service arrives as a map of strings; LinkedTreeMap is the map type Gson builds for
         * JSON objects.
         */
        @GET("services/joined")
        fun joinedServices(@Query("number") number: String?): Call<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>

        @GET("services/invite")
        fun servicesByToken(@Query("number") number: String?, @Query("token") token: String): Call<ServiceResult<Map<String, String>>>

        @POST("services/join")
        fun joinService(@Query("number") number: String?, @Query("inviteId") inviteId: String): Call<ServiceResult<Map<String, String>>>

        /**
         * The boolean is sent as the text true or false.
         */
        @POST("settings/join")
        fun joinSettings(@Query("number") number: String?, @Query("value") value: Boolean): Call<ServiceResult<Any>>

        @GET("virtual-number/token")
        fun virtualNumberToken(@Query("number") number: String?): Call<ServiceResult<String>>

        @GET("balance")
        fun balance(@Query("number") number: String?): Call<ServiceResult<ZangiUserBalance>>

        @POST("status")
        fun userStatus(@Query("number") number: String?, @Query("quickChat") quickChat: Boolean): Call<ServiceResult<Any>>

        /**
         * Any null among these nullable values leaves its parameter out of the request.
         */
        @POST("messages/contact")
        fun sendContact(@Query("number") number: String?, @Query("to") to: String?, @Query("contactNumber") contactNumber: String?,
                        @Query("email") email: String?, @Query("displayName") displayName: String?, @Query("isGroup") isGroup: Boolean): Call<ServiceResult<Any>>

        /**
         * The file travels as the request body, while its name, text and receiver go in the query.
         */
        @POST("messages/document")
        fun sendDocument(@Query("number") number: String?, @Query("to") to: String, @Query("isGroup") isGroup: Boolean,
                         @Query("name") name: String, @Query("text") text: String, @Body file: RequestBody): Call<ServiceResult<Any>>

        /**
         * The device data is sent as the JSON body.
         */
        @POST("registration/signin")
        fun signIn(@Query("number") number: String?, @Query("email") email: String?, @Body device: DeviceData): Call<ServiceResult<Map<String, Boolean>>>

        @POST("registration/verify")
        fun verifyCode(@Query("number") number: String?, @Query("email") email: String?, @Query("code") code: String,
                       @Query("password") password: String?): Call<ServiceResult<String>>

        /**
         * The number goes into the path itself rather than the query.
         */
        @GET("profiles/{number}")
        fun profile(@Path("number") number: String?): Call<ServiceResult<ZangiProfile>>

        /** action: "block" or "unblock"; numbers comma-separated. */
        @POST("{action}")
        fun changeBlocked(@Path("action") action: String, @Query("number") number: String?, @Query("numbers") numbers: String): Call<ServiceResult<Any>>

        /**
         * The profile is sent as the JSON body to the number's own path.
         */
        @PUT("profiles/{number}")
        fun putProfile(@Path("number") number: String, @Body profile: ZangiProfile): Call<ServiceResult<Any>>
    }

    /**
     * One client is shared, so its connection pool and threads are reused by every Retrofit
     * instance that api builds.
     */
    private val client = OkHttpClient()

    /**
     * A new instance per read means a changed server URL applies to the next call. The added slash
     * is needed because Retrofit requires a base URL ending in /, and each relative endpoint path
     * is resolved after any path the server URL has.
     */
    val api: Api
        get() = Retrofit.Builder().baseUrl(ZangiHTTPServices.getInstance().serverUrl + "/").client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { MainApplication.mainHandler.post(it) }
            .build().create(Api::class.java)

    /**
     * The helpers return nothing; results arrive only through the callback, on the main thread.
     */
    fun requestGetJoinedServiceList(callback: Callback<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>) =
        api.joinedServices(AppUserManager.userNumber).enqueue(callback)

    fun requestGetServicesByToken(token: String, callback: Callback<ServiceResult<Map<String, String>>>) =
        api.servicesByToken(AppUserManager.userNumber, token).enqueue(callback)

    fun requestJoinedService(inviteId: String, callback: Callback<ServiceResult<Map<String, String>>>) =
        api.joinService(AppUserManager.userNumber, inviteId).enqueue(callback)
}
