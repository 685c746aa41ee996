/*
 * Declares the Retrofit endpoints the SDK calls on its backend. They cover bulk log upload keyed
 * by token and tag; user registration, login and deletion under an app id; signal upload for one
 * user; and reads of that user's profile items and locale. Each method is synchronous, returns the
 * raw Response, and throws RetrofitException.
 */
package ms.loop.loopsdk.api;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.QueryMap;
import retrofit.mime.TypedInput;

public interface ILoopApi {

	@POST("/bulk/{token}/tag/{tag}")
	public Response postBulkLog(@Path("token") String token, @Path("tag") String tag, @Body TypedInput log) throws RetrofitException;
	
	@POST("/v2.0/app/{appId}/user")
	public Response postUserRegisteration(@Path("appId") String appId, @Body TypedInput uploadJson) throws RetrofitException;

	@POST("/v2.0/app/{appId}/login")
	public Response postUserLogin(@Path("appId") String appId, @Body TypedInput body) throws RetrofitException;

	@POST("/v2.0/app/{appId}/user/{userId}/signal")
	public Response postSignals(@Path("appId") String appId, @Path("userId") String userId, @Body TypedInput body) throws RetrofitException;

	/**
	 * The path value is not URL-encoded, so any slashes in it stay as separate path segments. The
	 * query map is passed through unencoded, so callers must encode its names and values
	 * themselves.
	 */
	@GET("/v2.0/app/{appId}/user/{userId}/profile/{path}")
	public Response getUserProfileItem(@Path("appId") String appId, @Path("userId") String userId, @Path(value = "path", encode = false) String path, @QueryMap(encodeNames = false, encodeValues = false) Map<String, String> options) throws RetrofitException;

	@GET("/v2.0/app/{appId}/user/{userId}/locale")
	public Response getLocale(@Path("appId") String appId, @Path("userId") String userId, @QueryMap(encodeNames = false, encodeValues = false) Map<String, Double> ll) throws RetrofitException;

	@DeleteWithBody("/v2.0/app/{appId}/user")
	public Response deleteUser(@Path("appId") String appId, @Body TypedInput body) throws RetrofitException;

}
