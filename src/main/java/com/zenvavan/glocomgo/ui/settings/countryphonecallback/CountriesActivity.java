package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Picks a country from the regions libphonenumber knows. The country given in COUNTRY_CODE is
 * checked; the pick is returned as COUNTRY_CODE and COUNTRY_NAME.
 */
public class CountriesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private List<String> countryCodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countries);
        setSupportActionBar(findViewById(R.id.activity_module_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.select_country);

        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        countryCodes.addAll(phoneUtil.getSupportedRegions());
        Collections.sort(countryCodes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return getCountryName(a).compareTo(getCountryName(b));
            }
        });
        List<String> names = new ArrayList<>();
        for (String code : countryCodes) {
            names.add(getCountryName(code) + " (+" + phoneUtil.getCountryCodeForRegion(code) + ")");
        }

        ListView listView = findViewById(R.id.activity_countries_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);

        String current = getIntent().getStringExtra("COUNTRY_CODE");
        if (current != null) {
            int position = countryCodes.indexOf(current.toUpperCase());
            if (position >= 0) {
                listView.setItemChecked(position, true);
                listView.setSelection(position);
            }
        }
    }

    private static String getCountryName(String countryCode) {
        return new Locale("", countryCode).getDisplayCountry();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();
        result.putExtra("COUNTRY_CODE", countryCodes.get(position));
        result.putExtra("COUNTRY_NAME", getCountryName(countryCodes.get(position)));
        setResult(RESULT_OK, result);
        finish();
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
