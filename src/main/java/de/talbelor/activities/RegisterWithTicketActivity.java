package de.talbelor.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;

import app.tracking.TrackingController;
import app.ui.RegisterTicketClickListener;
import app.ui.RegistrationEditorActionListener;
import app.ui.RegistrationUrlClickListener;
import app.ui.VerificationResultTask;

import de.talbelor.R;

/**
 * Registers the user with the e-mail address of a ticket. Submitting sends the address to the
 * backend (VERIFY_URL) on the TrackingController thread and hands the result to
 * VerificationResultTask: code 3 when the backend confirms the ticket (HTTP 200), 1 otherwise.
 */
public class RegisterWithTicketActivity extends AppCompatActivity {
    public static final int RESULT_VERIFIED = 3;
    public static final int RESULT_INVALID = 1;
    public static final String VERIFY_URL = "https://api.service.example/api/ticket/verify";

    public EditText emailInput;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_with_ticket);
        emailInput = findViewById(R.id.ticket_email);
        emailInput.setOnEditorActionListener(new RegistrationEditorActionListener(this));
        findViewById(R.id.button_register_ticket).setOnClickListener(new RegisterTicketClickListener(this));
        findViewById(R.id.registration_url).setOnClickListener(new RegistrationUrlClickListener(this));
    }

    public final void submit() {
        String email = emailInput.getText().toString().trim();
        TrackingController controller = new TrackingController(this);
        controller.handler.post(() -> new Handler(Looper.getMainLooper()).post(new VerificationResultTask(
                Patterns.EMAIL_ADDRESS.matcher(email).matches() && confirmed(email) ? RESULT_VERIFIED : RESULT_INVALID,
                email, this, controller)));
    }

    /** Whether the backend confirms a ticket for this address; false on any error. */
    private boolean confirmed(String email) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(VERIFY_URL).openConnection();
            TrackingController.ApiClient.applyRequestHeaders(connection, this);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("email", email).toString().getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode() == HttpsURLConnection.HTTP_OK;
        } catch (Exception e) {
            android.util.Log.e("RegisterWithTicket", "Failed to verify ticket", e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
