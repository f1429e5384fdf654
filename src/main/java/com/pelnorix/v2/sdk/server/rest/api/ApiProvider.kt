/*
 * Wires up this SDK's HTTP layer when the class is constructed. The property initializers run top
 * to bottom: the interceptor and disk cache go into one OkHttpClient, that client backs seven
 * Retrofit builders, and each Retrofit yields one API proxy. The get methods only hand out those
 * stored proxies. Any server override must already be set before construction, because base URLs
 * are fixed when each Retrofit is built.
 */
package com.pelnorix.v2.sdk.server.rest.api

import android.content.Context
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds one shared OkHttp client and one Retrofit per base URL. All API proxies are created
 * eagerly when this is constructed.
 *
 * Server setting: the system property "pelnorix.sdk.server" (for example
 * "http://127.0.0.1:8080"), read when the Retrofit instances are built, replaces scheme, host and
 * port of every base URL below and keeps their paths. Unset, the base URLs are used as written.
 */
internal class ApiProvider(val context: Context) {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes (10 MiB). It must stay declared above cache, because
     * initializers run in declaration order and an Int read before its initializer runs is 0.
     */
    private val CACHE_SIZE = 10 * 1024 * 1024
    private val baseInterceptor = provideInterceptor(context)
    private val cache = provideCache(context)
    private val httpClient = provideBaseHttpClient(cache, baseInterceptor)

    /**
     * Built by provideIncomingApiRetrofit, whose base path is /api/incoming/. incomingRetrofit
     * uses /mobilesdk/incoming/ instead.
     */
    private val heartbeatsRetrofit = provideIncomingApiRetrofit(httpClient)
    private val realTimeRetrofit = provideRealTimeTrackingRetrofit(httpClient)
    private val incomingRetrofit = provideIncomingRetrofit(httpClient)
    private val statisticRetrofit = provideStatisticRetrofit(httpClient)
    private val stageRetrofit = provideStageRetrofit(httpClient)
    /**
     * Same base URL as stageRetrofit but with no Gson converter. Its API can therefore use only
     * types Retrofit converts by itself, such as ResponseBody.
     */
    private val stageTextRetrofit = provideStageTextRetrofit(httpClient)
    private val carServiceRetrofit = provideCarServiceRetrofit(httpClient)

    /**
     * Each proxy is created once here, so every get call below returns the same instance.
     */
    private val heartbeatsApi = provideHeartbeatsApi(heartbeatsRetrofit)
    private val realTimeApi = provideRealTimeTrackingApi(realTimeRetrofit)
    private val incomingApi = provideIncomingApi(incomingRetrofit)
    private val statisticApi = provideStatisticApi(statisticRetrofit)
    private val stageApi = provideStageApi(stageRetrofit)
    private val stageTextApi = provideStageTextApi(stageTextRetrofit)
    private val carServiceApi = provideCarServiceApi(carServiceRetrofit)

    fun getHeartbeatsApi() = heartbeatsApi
    fun getRealTimeApi() = realTimeApi
    fun getIncomingApi() = incomingApi
    fun getStatisticApi() = statisticApi
    fun getStageApi() = stageApi
    fun getStageTextApi() = stageTextApi
    fun getCarServiceApi() = carServiceApi


    /**
     * Responses are cached under the app's cache directory, and OkHttp evicts entries once the
     * total passes CACHE_SIZE.
     */
    private fun provideCache(context: Context): Cache {
        return Cache(context.cacheDir, CACHE_SIZE.toLong());
    }

    private fun provideHeartbeatsApi(retrofit: Retrofit): HeartbeatsApi {
        return retrofit.create(HeartbeatsApi::class.java)
    }

    private fun provideRealTimeTrackingApi(retrofit: Retrofit): RealTimeTrackingApi {
        return retrofit.create(RealTimeTrackingApi::class.java)
    }

    private fun provideIncomingApi(retrofit: Retrofit): IncomingApi {
        return retrofit.create(IncomingApi::class.java)
    }

    private fun provideStatisticApi(retrofit: Retrofit): StatisticApi {
        return retrofit.create(StatisticApi::class.java)
    }

    private fun provideStageApi(retrofit: Retrofit): StageApi {
        return retrofit.create(StageApi::class.java)
    }

    private fun provideStageTextApi(retrofit: Retrofit): StageTextApi {
        return retrofit.create(StageTextApi::class.java)
    }

    private fun provideCarServiceApi(retrofit: Retrofit): CarServiceApi {
        return retrofit.create(CarServiceApi::class.java)
    }


    /**
     * The base URL with scheme, host and port of the server setting, when it is set.
     */
    private fun serverUrl(url: String): String {
        val server = System.getProperty("pelnorix.sdk.server")?.let { HttpUrl.parse(it) } ?: return url
        // HttpUrl.get throws on a malformed URL, so each string passed in must be a full absolute
        // http or https URL.
        return HttpUrl.get(url).newBuilder().scheme(server.scheme()).host(server.host()).port(server.port())
            .build().toString()
    }

    private fun provideIncomingApiRetrofit(client: OkHttpClient): Retrofit {
        return Retrofit
            .Builder()
            .baseUrl(serverUrl("https://mobilesdk.sdkvendor.example/api/incoming/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun provideRealTimeTrackingRetrofit(client: OkHttpClient): Retrofit {
        return Retrofit
            .Builder()
            .baseUrl(serverUrl("https://test.sdkvendor.example/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun provideIncomingRetrofit(client: OkHttpClient): Retrofit {
        return Retrofit
            .Builder()
            .baseUrl(serverUrl("https://mobilesdk.sdkvendor.example/mobilesdk/incoming/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun provideStatisticRetrofit(client: OkHttpClient): Retrofit {
        return Retrofit
            .Builder()
            .baseUrl(serverUrl("https://mobilesdk.sdkvendor.example/Microservices/MobileStatisticService/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun provideStageRetrofit(client: OkHttpClient): Retrofit {
        return Retrofit
            .Builder()
            .baseUrl(serverUrl("https://mobilesdk.sdkvendor.example/mobilesdk/stage/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun provideStageTextRetrofit(client: OkHttpClient): Retrofit {
        return Retrofit
            .Builder()
            .baseUrl(serverUrl("https://mobilesdk.sdkvendor.example/mobilesdk/stage/"))
            .client(client)
            .build()
    }

    private fun provideCarServiceRetrofit(client: OkHttpClient): Retrofit {
        return Retrofit
            .Builder()
            .baseUrl(serverUrl("https://services.carvendor.example/api/carservice/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Passes each request through unchanged and returns the chain's response as is. It is the only
     * interceptor added to the shared client.
     */
    private fun provideInterceptor(context: Context): Interceptor {
        return object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                return chain.proceed(chain.request())
            }
        }
    }

    /**
     * Reads the whole response body into memory as text. It then returns a copy of the response
     * whose body is rebuilt from that text with the original content type. Later readers can
     * therefore still consume it.
     */
    private fun provideCarServiceInterceptor(context: Context): Interceptor {
        // The body can be read only once, so the response is rebuilt with the already read text
        val rebuildWithBody = { response: Response, body: String? ->
            response.newBuilder()
                .body(ResponseBody.create(response.body()?.contentType(),
                    body))
                .build()
        }

        return Interceptor { chain ->

            val response = chain.proceed(chain.request())

            // string() consumes and closes the original body, which is why the response has to be
            // rebuilt before it is returned.
            val responseString = response.body()?.string()
            rebuildWithBody(response, responseString)
        }
    }

    /**
     * Connect, read and write timeouts are one minute each. The hostname check defers to the
     * platform's default HttpsURLConnection verifier. Redirects are followed, including switches
     * between http and https.
     */
    private fun provideBaseHttpClient(cache: Cache, interceptor: Interceptor): OkHttpClient {

        var httpClient = OkHttpClient.Builder()
            .cache(cache)
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .hostnameVerifier(HostnameVerifier { hostname, session ->
                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
            })
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor(interceptor)

        // Anything thrown while installing the custom socket factory is printed and the builder is
        // left as it was. The client then keeps OkHttp's default TLS setup instead of failing
        // construction.
        try {
            httpClient = httpClient.sslSocketFactory(provideSslSocketFactory())
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return httpClient.build()
    }

    /**
     * Builds a socket factory from an SSLContext requested by the protocol name "SSL". Null key
     * managers mean no client certificate is offered.
     */
    fun provideSslSocketFactory(): SSLSocketFactory? {

        try {

            // getInstance throws NoSuchAlgorithmException when no provider supports the name. That
            // case is caught below and gives null.
            val context = SSLContext.getInstance("SSL")
            // No trust managers given: the platform's default certificate checks are used
            context.init(
                    null,
                    null,
                    SecureRandom())

            // The factory comes from the freshly initialized context, so each call builds a new
            // context and factory.
            return context.getSocketFactory()
        } catch (e: KeyManagementException) {

            e.printStackTrace()
            // On failure the caller receives null rather than an exception.
            return null
        } catch (e: NoSuchAlgorithmException) {

            e.printStackTrace()
            return null
        }
    }

}
