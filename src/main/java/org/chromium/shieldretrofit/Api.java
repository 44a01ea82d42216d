/*
 * Declares the form-encoded POST calls that Communicator makes against its base URL, each
 * returning a Retrofit Call that Communicator enqueues. Every @Field name is the form key actually
 * sent, so the device's Android ID travels as "mac" and the install flag as an int "isinstall".
 */
package org.chromium.shieldretrofit;

import org.chromium.shielddata.model.InstallationResponse;
import org.chromium.shielddata.model.RegistrationResponse;
import org.chromium.shielddata.model.VerificationResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface Api {

    @FormUrlEncoded
    @POST("appinstallation.php")
    Call<InstallationResponse> registerInstallation(
            @Field("mark") int mark,
            @Field("machineid") String machineId,
            @Field("appver") String version,
            @Field("labelid") int labelId,
            @Field("mac") String androidId,
            @Field("isinstall") int isInstall,
            @Field("isolang") String isolang,
            @Field("langstr") String langstr
    );

    @FormUrlEncoded
    @POST("registration.php")
    Call<RegistrationResponse> register(
            @Field("code") String code,
            @Field("mac") String androidId,
            @Field("labelid") String labelId
    );

    @FormUrlEncoded
    @POST("verification.php")
    Call<VerificationResponse> verify(
            @Field("code") String code,
            @Field("mac") String androidId,
            @Field("labelid") String labelId
    );

    /**
     * Returns the raw body as a String, which works only because Communicator.restoreKey builds
     * its Retrofit with the scalars converter instead of Gson.
     */
    @FormUrlEncoded
    @POST("restorekey.php")
    Call<String> restoreKey(
            @Field("labelid") String labelId,
            @Field("mac") String androidId
    );
}
