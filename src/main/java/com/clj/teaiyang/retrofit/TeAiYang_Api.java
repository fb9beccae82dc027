/*
 * Declares the Retrofit endpoints of the app's REST API, each resolved against the base URL of the
 * Retrofit instance that creates it. Every method returns a Call<ResponseBody>, so nothing is
 * converted: the caller reads and parses the raw body itself. Methods marked @GET send their
 * arguments in the query string. Methods marked @FormUrlEncoded @POST send them as form fields,
 * and upImg sends a multipart body. Nothing runs until the caller executes or enqueues the
 * returned Call.
 */
package com.clj.teaiyang.retrofit;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface TeAiYang_Api {
    /**
     * A single id argument becomes the query string, for example id=42 gives
     * member/id_login?id=42.
     */
    @GET("member/id_login")
    Call<ResponseBody> getinfo(@Query(value = "id") String id);

    @GET("member/sendMsg")
    Call<ResponseBody> getCode(@Query(value = "mobile") String phone);

    /**
     * The path is used exactly as written, doubled slash included, and both values travel in the
     * URL.
     */
    @GET("member//mobile_login")
    Call<ResponseBody> getlogin(@Query(value = "mobile") String phone, @Query(value = "msgcode") String code);

    /**
     * Sends five query values in one request. Retrofit leaves out a query parameter whose argument
     * is null.
     */
    @GET("member/bindRecommender")
    Call<ResponseBody> setphone(@Query(value = "id") String id, @Query(value = "mobile") String phone, @Query(value = "msgcode") String code, @Query(value = "inviteCode") String inviteCode, @Query(value = "name") String name);

    @GET("member//password_login")
    Call<ResponseBody> getloginByPassword(@Query(value = "mobile") String mobile, @Query(value = "password") String password);

    /**
     * Both the password and its repeat go into the URL query string, not into a request body.
     */
    @GET("member/setPassword")
    Call<ResponseBody> setpassword(@Query(value = "id") String id, @Query(value = "mobile") String mobile, @Query(value = "msgcode") String msgcode, @Query(value = "password") String password, @Query(value = "rePassword") String rePasswrod);

    @GET("member/checkInviteCode")
    Call<ResponseBody> getcodeyouxiao(@Query(value = "inviteCode") String code);

    @GET("member/payCourse")
    Call<ResponseBody> goumaikecheng(@Query(value = "id") String id, @Query(value = "money") String money, @Query(value = "payType") String payType);

    @GET("member/register")
    Call<ResponseBody> zhuce(@Query(value = "inviteCode") String inviteCode, @Query(value = "mobile") String mobile, @Query(value = "msgcode") String msgcode);

    /**
     * Uses the same path as getCode but also sends the invite code, the code and the password as
     * query values.
     */
    @GET("member/sendMsg")
    Call<ResponseBody> zhuceg(@Query(value = "inviteCode") String inviteCode, @Query(value = "mobile") String mobile, @Query(value = "msgcode") String msgcode, @Query(value = "password") String password);

    /**
     * Reaches the same path as getlogin, but the mobile number and code go in a form-encoded POST
     * body instead of the URL.
     */
    @FormUrlEncoded
    @POST("member//mobile_login")
    Call<ResponseBody> login(@Field(value = "mobile") String mobile, @Field(value = "msgcode") String msgcode);

    @FormUrlEncoded
    @POST("cart/add")
    Call<ResponseBody> jiarugouwuche(@Field(value = "memberId") String memberId, @Field(value = "num") String number, @Field(value = "productId") String productId);

    @GET("member/fans")
    Call<ResponseBody> fanslist(@Query(value = "id") String id);

    /**
     * Retrofit turns the int fields typePay and addressId into their decimal text, so 2 is sent as
     * "2".
     */
    @FormUrlEncoded
    @POST("product/create/order")
    Call<ResponseBody> shengchengdingdan(@Field(value = "memberId") String memberId, @Field(value = "num") String number, @Field(value = "productId") String productId, @Field(value = "remark") String remark, @Field(value = "typePay") int typePay, @Field(value = "addressId") int addressId);

    /**
     * Same as the product order call but without a product or quantity. The server side decides
     * which items go into the order.
     */
    @FormUrlEncoded
    @POST("cart/create/order")
    Call<ResponseBody> gouwucheshengchengdingdan(@Field(value = "memberId") String memberId, @Field(value = "remark") String remark, @Field(value = "typePay") int typePay, @Field(value = "addressId") int addressId);

    /**
     * The boolean defaults is form-encoded as the text "true" or "false".
     */
    @FormUrlEncoded
    @POST("product/saveAddress")
    Call<ResponseBody> xinzengshouhuodizhi(@Field(value = "address") String address, @Field(value = "city") String city, @Field(value = "country") String country, @Field(value = "defaults") boolean defaults, @Field(value = "memberId") String memberId, @Field(value = "mobile") String mobile, @Field(value = "name") String name, @Field(value = "province") String province);

    @GET("member/balancePay")
    Call<ResponseBody> yuezhifu(@Query(value = "id") String memberId, @Query(value = "pay") String pay);

    @GET("pay/alipay/wapPay/pay")
    Call<ResponseBody> zhifubao(@Query(value = "id") String memberId, @Query(value = "pay") String pay);

    @Multipart
    @POST("member/modifyHead")
    Call<ResponseBody> upImg(@Query(value = "id") String id, @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("wapPay/pay")
    Call<ResponseBody> zhifubaozhifu(@Field(value = "id") String id, @Field(value = "pay") String pay);

    /**
     * The amount is passed as a String, so its format is whatever text the caller builds.
     */
    @GET("member/cashOut")
    Call<ResponseBody> tixian(@Query(value = "balance") String price, @Query(value = "id") String id);

    @GET("member/transfer")
    Call<ResponseBody> zhuangzhang(@Query(value = "balance") String price, @Query(value = "id") String id, @Query(value = "inviteCode") String yaoqingma);

    @FormUrlEncoded
    @POST("member/wxPayNotify")
    Call<ResponseBody> weixinzhifu(@Field(value = "pay") String pay);

    @GET("member/resetPassword")
    Call<ResponseBody> setsetpassword(@Query(value = "id") String id, @Query(value = "oldPassword") String oldpassword, @Query(value = "password") String password, @Query(value = "rePassword") String rePassword);

    /**
     * The flow value comes from the argument named cemac and is sent as the query parameter
     * "flow".
     */
    @GET("member/flowOut")
    Call<ResponseBody> gyliuliangzhuangyue(@Query(value = "flow") String cemac, @Query(value = "id") String id);

    @GET("member/bindGlasses")
    Call<ResponseBody> bindGlasses(@Query(value = "memberId") String memberId, @Query(value = "glasses") String glasses);

    @GET("member/startupGlassesMode")
    Call<ResponseBody> startupGlassesMode(@Query(value = "memberId") String memberId, @Query(value = "glasses") String glasses, @Query(value = "mode") String mode);

    @GET("member/shutdownGlassesMode")
    Call<ResponseBody> shutdownGlassesMode(@Query(value = "memberId") String memberId, @Query(value = "glasses") String glasses, @Query(value = "mode") String mode);

    /**
     * Unlike the start and shutdown calls, this one also sends the previous mode as oldMode.
     */
    @GET("member/changeGlassesMode")
    Call<ResponseBody> changeGlassesMode(@Query(value = "memberId") String memberId, @Query(value = "glasses") String glasses, @Query(value = "mode") String mode, @Query(value = "oldMode") String oldMode);

    @GET("member/serviceChargeOrder")
    Call<ResponseBody> getOrderList(@Query(value = "id") String id);

    /**
     * A POST with no body parameter, so every value, timestamps included, is carried in the query
     * string.
     */
    @POST("system/addRanging")
    Call<ResponseBody> addRanging(@Query(value = "memberId") String id, @Query(value = "mac") String mac, @Query(value = "ranging") String ranging, @Query(value = "illuminance") String illuminance, @Query(value = "createdTime") String createdTime, @Query(value = "updatedTime") String updatedTime);

    @GET("system/getOta")
    Call<ResponseBody> getOtaInfo(@Query(value = "type") String type);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);

}
