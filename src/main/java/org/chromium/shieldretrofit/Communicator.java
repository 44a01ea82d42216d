/*
 * Talks to the activation server. Each public method builds its own OkHttp client with a logging
 * interceptor and a Retrofit instance on the current base URL, enqueues one Api call and reports
 * the outcome asynchronously. Installation registration only records success in the "shield_prefs"
 * store. Code registration also stores the active code and option that
 * ActivationRepositoryImplementation later reads. Verification and key restore hand their results
 * to the caller's callback interface, and no state is kept between calls apart from the context
 * used for preferences and toasts.
 */
package org.chromium.shieldretrofit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.chromium.chrome.R;
import org.chromium.shield.BusProvider;
import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shielddata.model.InstallationResponse;
import org.chromium.shielddata.model.RegistrationResponse;
import org.chromium.shielddata.model.VerificationResponse;
import org.chromium.shieldutils.ActivationUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class Communicator {

    public static final String TAG = "Communicator";
    /**
     * System property that points the licence server at another address than the named one.
     */
    public static final String SERVER_URL_PROPERTY = "shield.server.url";
    private final Context context;


    public Communicator(Context context) {
        this.context = context;
        // Every instance, including the one built for each verification, registers itself on
        // BusProvider.bus.
        BusProvider.bus.register(this);
    }

    /**
     * Read on each request, so changing the property affects the next call; with it unset, the
     * fixed default address is used.
     */
    private static String getBaseUrl() {
        return System.getProperty(SERVER_URL_PROPERTY, "https://activation.example/ident18002/");
    }

    public void registerInstallation(String machineId, String machineSuffix, String version, int labelId, String isolang, String langstr, String androidId, int isinstall) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BODY logs full request and response bodies for this call only; the other methods log at
        // BASIC, which covers request lines and response codes.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Api api = retrofit.create(Api.class);

        // mark is always sent as 0, and the machine ID is joined to its suffix by a colon, so
        // "abc" and "7" go out as "abc:7".
        Call<InstallationResponse> call = api.registerInstallation(0, machineId + ":" + machineSuffix, version, labelId, androidId, isinstall, isolang, langstr);
        call.enqueue(new Callback<InstallationResponse>() {
            @Override
            public void onResponse(Call<InstallationResponse> call, Response<InstallationResponse> response) {
                Log.e(TAG, "onResponse: " + response.message());
                final SharedPreferences preferences = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
                final SharedPreferences.Editor edit = preferences.edit();
                // The flag follows only the HTTP status (true for 2xx); the parsed body is never
                // read, and each attempt overwrites the previous result.
                edit.putBoolean("is_app_registered", response.isSuccessful());
                edit.commit();
            }

            @Override
            public void onFailure(Call<InstallationResponse> call, Throwable t) {
                Log.e(TAG, "onFailure: ");
                t.printStackTrace();
                final SharedPreferences preferences = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
                final SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("is_app_registered", false);
                edit.commit();
            }
        });
    }

    public void registerCode(String code, String androidId, RegisterCallback callback) {

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Api api = retrofit.create(Api.class);


        // The label ID is fixed here and in verifyCode, whereas restoreKey takes it from the
        // caller.
        Call<RegistrationResponse> call = api.register(code, androidId, "18002");
        call.enqueue(new Callback<RegistrationResponse>() {
            @Override
            public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {

                // A non-2xx reply has a null body, so both that case and a body carrying an error
                // end in registrationError with preferences left unchanged.
                if (response.body() == null || response.body().getError() != null) {
                    Toast.makeText(context, R.string.unable_to_register_code, Toast.LENGTH_SHORT).show();
                    callback.registrationError();
                } else {
                    final SharedPreferences preferences = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor edit = preferences.edit();
                    // These are the values the repository reads back: active_code becomes the code
                    // it verifies next time, and the option becomes CODE (2).
                    edit.putInt("current_active_option", ActiveOption.ACTIVATION_OPTION_CODE);
                    edit.putString("active_code", code);
                    if (response.body() != null) {
                        edit.putInt("current_active_months_left", response.body().getLastsMonths());
                    }
                    // Preferences are committed before the toast and callback, so a caller
                    // reacting to registrationSuccessful already sees the new code.
                    edit.commit();
                    Toast.makeText(context, R.string.code_activated, Toast.LENGTH_SHORT).show();
                    ActivationUtils.setTrialExpiredAlarm(false);
                    ActivationUtils.saveKey(code);
                    callback.registrationSuccessful();
                }
            }

            @Override
            public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                // A transport failure gets the same toast and error callback as a server-side
                // rejection.
                Toast.makeText(context, R.string.unable_to_register_code, Toast.LENGTH_SHORT).show();
                callback.registrationError();
            }
        });
    }

    /**
     * Nothing is stored here; interpreting the response is left entirely to the callback.
     */
    public void verifyCode(String code, String androidId, VerificationCallback callback) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Api api = retrofit.create(Api.class);

        Call<VerificationResponse> call = api.verify(code, androidId, "18002");
        call.enqueue(new Callback<VerificationResponse>() {
            @Override
            public void onResponse(Call<VerificationResponse> call, Response<VerificationResponse> response) {
                // The body is passed on even when null, as for a non-2xx reply, so callers must
                // treat null as a failed verification.
                callback.returnResponse(response.body());
            }

            @Override
            public void onFailure(Call<VerificationResponse> call, Throwable t) {
                callback.returnError(t);
            }
        });
    }

    public void restoreKey(String labelId, String androidId, RestoreKeyCallback callback) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        Api api = retrofit.create(Api.class);

        Call<String> call = api.restoreKey(labelId, androidId);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response != null && response.body() != null) {
                    final String keyForm = response.body();
                    // There are three outcomes: a non-empty body other than "empty" in any letter
                    // case is the key; an empty body or "empty" means no key exists; a missing
                    // body means failure.
                    if (keyForm != null && !keyForm.isEmpty() && !keyForm.equalsIgnoreCase("empty")) {
                        callback.onKeyReceived(keyForm);
                    } else {
                        callback.onNoKey();
                    }
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Exactly one of these methods is called per restoreKey request.
     */
    public interface RestoreKeyCallback {
        void onKeyReceived(String keyForm);

        void onFailure();

        void onNoKey();
    }

    public interface RegisterCallback {
        void registrationSuccessful();

        void registrationError();
    }

    /**
     * returnResponse may receive null; returnError gets the transport exception.
     */
    public interface VerificationCallback {
        void returnResponse(VerificationResponse response);

        void returnError(Throwable error);
    }
}
