/*
 * Lets the user enter a mock longitude and latitude or switch mocking off, storing the result
 * through the static mock storage in Coordinates. onCreate fills the fields from any saved mock
 * and wires the two buttons. Saving validates the entered strings and stores them only if
 * validation passes, while disabling stores an empty Coordinates. Both paths show a toast and
 * close the screen; failed validation keeps it open.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melsanex.directory.data.Coordinates;
import com.melsanex.stm.R;

public class SettingsMockLocationActivity extends STBaseFragmentActivity {

    private EditText mLongField = null;
    private EditText mLatField = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings_mock_location);
        setupActionBar(TOOLBAR_TYPE_NORMAL);

        this.mLongField = (EditText) findViewById(R.id.mock_longitude);
        this.mLatField = (EditText) findViewById(R.id.mock_latitude);

        //prepopulate existing values, if any
        final Coordinates existing = Coordinates.getMockCoordinates();
        // The fields stay blank when the stored mock is empty, which is the state clearAndReturn
        // saves.
        if(!existing.isEmpty()) {
            this.mLongField.setText(existing.getLongitude());
            this.mLatField.setText(existing.getLatitude());
        }

        findViewById(R.id.mock_location_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndReturn();
            }
        });

        findViewById(R.id.disable_mock_location_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAndReturn();
            }
        });

    }

    @Override
    protected void setupActionBar(int type) {
        super.setupActionBar(type);

        // No up arrow, so the screen is left through its buttons or the system back key.
        getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), false);
        setTitle(getResources().getString(R.string.mock_location));

    }

    private void clearAndReturn() {
        // Saving an empty Coordinates is how mocking is switched off; onCreate then treats it as
        // having no existing mock.
        Coordinates.saveMockCoordinates(new Coordinates()); //save blank coordinates
        Toast.makeText(this, R.string.mock_mocking_disabled_toast, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void saveAndReturn() {
        final String mockLongitude = this.mLongField.getText().toString();
        final String mockLatitude = this.mLatField.getText().toString();

        // Longitude is passed first, the same order onCreate uses when reading the stored values
        // back into the fields.
        final Coordinates mockCoords = new Coordinates(mockLongitude,mockLatitude);

        // Invalid input shows the rules toast and returns without saving or closing, so the user
        // can correct the fields.
        if(!mockCoords.validate()) {
            Toast.makeText(this, R.string.mock_validation_rules_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        Coordinates.saveMockCoordinates(mockCoords);
        Toast.makeText(this, "Mocking location: " + mockCoords.toString(), Toast.LENGTH_SHORT).show();
        finish();
    }

}
