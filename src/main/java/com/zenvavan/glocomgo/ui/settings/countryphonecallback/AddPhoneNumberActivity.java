package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

/**
 * Adds one callback number. The number is read in the chosen country and returned in E.164 form
 * as EXTRA_PHONE_NUMBER, with EXTRA_COUNTRY_CODE and EXTRA_LABEL.
 */
public class AddPhoneNumberActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER";
    public static final String EXTRA_COUNTRY_CODE = "EXTRA_COUNTRY_CODE";
    public static final String EXTRA_LABEL = "EXTRA_LABEL";
    private static final int PICK_COUNTRY = 1;

    private TextView countryTextView;
    private EditText numberEditText;
    private EditText labelEditText;
    private String countryCode;

    public static Intent getIntent(Context context, String countryCode) {
        Intent intent = new Intent(context, AddPhoneNumberActivity.class);
        intent.putExtra(EXTRA_COUNTRY_CODE, countryCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_phone_number);
        setSupportActionBar(findViewById(R.id.activity_module_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.add_number);

        countryTextView = findViewById(R.id.activity_add_phone_number_country);
        numberEditText = findViewById(R.id.activity_add_phone_number_number);
        labelEditText = findViewById(R.id.activity_add_phone_number_label);
        countryTextView.setOnClickListener(this);
        findViewById(R.id.activity_add_phone_number_save).setOnClickListener(this);

        showCountry(getIntent().getStringExtra(EXTRA_COUNTRY_CODE));
    }

    private void showCountry(String countryCode) {
        if (countryCode != null && !countryCode.isEmpty()) {
            this.countryCode = countryCode.toUpperCase();
            countryTextView.setText(new Locale("", this.countryCode).getDisplayCountry() + " (" + this.countryCode + ")");
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_add_phone_number_country) {
            Intent intent = new Intent(this, CountriesActivity.class);
            intent.putExtra("COUNTRY_CODE", countryCode);
            startActivityForResult(intent, PICK_COUNTRY);
            return;
        }

        String label = labelEditText.getText().toString().trim();
        String number = numberEditText.getText().toString().trim();
        if (label.isEmpty()) {
            labelEditText.setError(getString(R.string.label_field_neccessary));
            return;
        }
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(number, countryCode);
            Intent result = new Intent();
            result.putExtra(EXTRA_PHONE_NUMBER, phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164));
            result.putExtra(EXTRA_COUNTRY_CODE, countryCode);
            result.putExtra(EXTRA_LABEL, label);
            setResult(RESULT_OK, result);
            finish();
        } catch (NumberParseException e) {
            numberEditText.setError(getString(R.string.invalid_phone_number));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_COUNTRY && resultCode == RESULT_OK && data != null) {
            showCountry(data.getStringExtra("COUNTRY_CODE"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
