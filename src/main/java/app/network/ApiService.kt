/*
 * Declares Retrofit endpoints, and each returns a Call that has not run yet. Two GET requests
 * fetch configuration by project, the second also by brd and orientation. A POST goes to any URL
 * with a query map, a body map and a logging-marker header.
 */
package app.network

import android.app.content.data.ReportConfig
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ApiService {

    @GET("project_conf")
    fun getProjectConfig(@Query("project") project: String): Call<ReportConfig>

    @GET("api/gate_conf")
    fun getGateConfig(
        @Query("project") project: String,
        @Query("brd") brd: String,
        @Query("orientation") orientation: String,
    ): Call<Any>

    @POST
    fun postUrl(
        @Url url: String, @QueryMap queries: Map<String, String>,
        @Body body: Map<String, @JvmSuppressWildcards Any>, @Header("X-Need-Log-Marker") needLogMarker: Boolean
    ): Call<Any>
}
