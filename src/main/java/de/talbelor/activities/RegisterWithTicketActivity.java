package de.talbelor.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.tracking.TrackingController;
import app.ui.RegisterTicketClickListener;
import app.ui.RegistrationEditorActionListener;
import app.ui.RegistrationUrlClickListener;
import app.ui.VerificationResultTask;

import de.talbelor.R;

/**
 * Registers the user with the e-mail address of a ticket. Submitting hands the result to
 * VerificationResultTask: code 3 for a well-formed address, 1 otherwise.
 */
public class RegisterWithTicketActivity extends AppCompatActivity {
    public static final int RESULT_VERIFIED = 3;
    public static final int RESULT_INVALID = 1;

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
        int resultCode = Patterns.EMAIL_ADDRESS.matcher(email).matches() ? RESULT_VERIFIED : RESULT_INVALID;
        new Handler(Looper.getMainLooper()).post(
                new VerificationResultTask(resultCode, email, this, new TrackingController(this)));
    }
}
