package com.cyrivia.cyrivia.extras;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Capture screen handed to IntentIntegrator.setCaptureActivity: the library's own scanner, which
 * returns the code as IntentIntegrator.parseActivityResult reads it.
 */
public class ScannerActivity extends CaptureActivity {
}
