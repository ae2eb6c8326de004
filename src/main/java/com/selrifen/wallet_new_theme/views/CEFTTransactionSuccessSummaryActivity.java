/*
 * Shows the outcome of one funds transfer and lets the user save, share or email it as a one-page
 * PDF. The transfer is fetched by the reference number passed in the launching intent. onCreate
 * reads preferences, binds views and wires the click handlers, then requests the receipt;
 * onResponse fills the labels, loads both bank logos and builds documentName, which the save paths
 * later use as the file name. Share and download render pdfLayout through buildPdf and hand it to
 * a saver task, whose success callback receives request code 1 (share) or 2 (download) and picks
 * the follow-up. From Android Q on, download goes through the system create-document picker, whose
 * result returns through onActivityResult code 102.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.squareup.picasso.Callback;

import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.AppUtils;
import app.util.PdfSaver;
import app.util.PicassoProvider;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.util.ScopedPdfSaver;
import app.wallet.ui.DebouncedClickListener;

public class CEFTTransactionSuccessSummaryActivity extends VoiceHomeActivity implements ApiCallback,
        ScopedPdfSaver.Callback,
        PdfSaver.Callback {

    /**
     * Preference store created in onCreate before any view binding, because bindViews and
     * setupVoiceButton read flags from it.
     */
    private PreferenceStore shPrUtil;
    /**
     * Decrypted user id used as a prefix for per-user preference keys; it stays null if decryption
     * throws in onCreate.
     */
    private String loggedUser;

    private Toolbar toolbar;

    private TextView txtReference;

    private ImageView imageBankLogo, imageToBankLogo;
    private ImageView titleImage;
    private TextView titleText;

    private TextView lblCurrency, lblAmount;
    private ProgressBar lblAmountSkeleton;
    private ProgressBar toBankLogoSkeleton;

    // header bar
    private ImageButton btnLogOut, btnFavorite;
    private ImageView btnNotification;
    private TextView hot;

    /**
     * Taken from the "REFERENCE" intent extra and sent with the receipt request.
     */
    private String referenceNumber;

    private Button btnShare, btnDownload;

    private LinearLayout pdfLayout;

    private boolean isReady = false;
    /**
     * Last target written by a save path, either an absolute file path or a content URI string;
     * emailPdf reads it back as a file path after a save completes.
     */
    private String filePath;

    /**
     * Label strings that buildDocumentName picks from by transaction type code to form the PDF
     * file name.
     */
    private String ceftType = "CEFT";
    private String irdCeftType = "IRDCEFT";
    private String billType = "BILL";
    private String ownBankType = "EXAMPLEBANK";
    private String creditCardType = "CREDITCARD";
    private String ownBankCreditCardType = "EXAMPLEBANKCREDITCARD";
    /**
     * Built from the receipt response; until onResponse succeeds it keeps this initial value, so
     * saves started earlier use it as is.
     */
    private String documentName = "";
    private ImageView statusImage;
    private TextView statusLabel;
    private TextView dateLabel;
    private TextView accountHolderNameLabel;
    private TextView toAccountHolderNameLabel;
    private TextView bankLabel;
    private TextView toBankLabel;
    private TextView remarkLabel;
    private TextView refLabel;
    private TextView accountNoLabel;
    private TextView toAccountNoLabel;
    private TextView casaAccountNoLabel;
    private TextView debitCardNoLabel;
    private TextView debitAmountLabel;
    private TextView beneficiaryAccountNoLabel;
    private TextView beneficiaryBankLabel;
    private TextView beneficiaryNameLabel;
    private TextView cyberRefLabel;
    private TextView transactionRefLabel;
    private TextView feeLabel;
    private TextView receiverNameLabel;
    private TextView receiverNumberLabel;
    private LinearLayout remarkLayout;
    /**
     * Read from the "IS_CUSTOMER" preference, defaulting to true; it controls whether the favorite
     * and voice buttons are shown.
     */
    private boolean isCustomer;

    /**
     * Binds the header bar and sets the notification badge from the per-user
     * "_NotificationPending" flag. Both branches set the badge the same way; only the favorite
     * button differs by isCustomer.
     */
    private void bindViews() {

        btnLogOut = findViewById(R.id.btnLogOut);
        btnFavorite = findViewById(R.id.btnFavorite);
        btnNotification = findViewById(R.id.btnNotification);
        hot = (TextView) findViewById(R.id.hotlist_hot);
        if (isCustomer) {
            btnFavorite.setVisibility(View.VISIBLE);
            if (shPrUtil.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hot.setVisibility(View.VISIBLE);
            } else {
                hot.setVisibility(View.GONE);
            }
        } else {
            btnFavorite.setVisibility(View.GONE);
            if (shPrUtil.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hot.setVisibility(View.VISIBLE);
            } else {
                hot.setVisibility(View.GONE);
            }
        }

        // DebouncedClickListener delivers clicks to onSafeClick, so all handlers in this class use
        // that method rather than onClick.
        btnNotification.setOnClickListener(new DebouncedClickListener() {


            @Override
            public void onSafeClick(View v) {
                Intent i = new Intent(CEFTTransactionSuccessSummaryActivity.this, NotificationActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        btnLogOut.setOnClickListener(new DebouncedClickListener() {


            @Override
            public void onSafeClick(View v) {
                // Logging out is delegated to SessionManager, which receives this activity to
                // redirect from.
                SessionManager.redirectToLogin(CEFTTransactionSuccessSummaryActivity.this);
            }
        });
    }

    /**
     * Only the first view in the list is rendered, so an empty list throws; the view must already
     * be measured, because PageInfo.Builder rejects a zero width or height.
     */
    private PdfDocument buildPdf(List<View> views) {
        PdfDocument document = new PdfDocument();
        View view = views.get(0);

        // The page is sized to the view's measured pixels, so the canvas matches the view one to
        // one.
        PdfDocument.Page page = document
                .startPage(new PdfDocument.PageInfo.Builder(view.getMeasuredWidth(),
                        view.getMeasuredHeight(), 1).create());

        Canvas canvas = page.getCanvas();

        float scaleX = (float) canvas.getWidth() / view.getMeasuredWidth();
        float scaleY = (float) canvas.getHeight() / view.getMeasuredHeight();

        // Since the canvas has the same size as the page built from the view, both factors come
        // out as 1: a 1080 by 2000 view gives 1080/1080 and 2000/2000.
        float scale = scaleX < scaleY ? scaleX : scaleY; // Choose the smaller scaling
        // factor to fit the view into the canvas
        int pageHeight = canvas.getHeight(); // Page height in points
        int pageWidth = canvas.getWidth();   // Page width in points
        canvas.scale(scale, scale);

        // The black fill sits under the view's own drawing and only shows where the layout has no
        // background.
        canvas.drawColor(Color.BLACK); // Fill background with black
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Called from a click or permission callback on the UI thread, runOnUiThread runs the draw
        // at once, so the view is on the page before finishPage closes it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.draw(canvas);
            }
        });

        document.finishPage(page);
        return document;
    }

    /**
     * Handles a URI chosen in the create-document picker. It stores the URI string as filePath and
     * passes request code 2, so success ends with the download dialog rather than sharing.
     */
    private void savePdfToUri(Uri url) {
        filePath = url.toString();
        List<View> views = new ArrayList<>();
        views.add(pdfLayout);
        PdfDocument document = buildPdf(views);
        ScopedPdfSaver.ScopedPdfSaveTask saver = new ScopedPdfSaver.ScopedPdfSaveTask(views, filePath,
                CEFTTransactionSuccessSummaryActivity.this, CEFTTransactionSuccessSummaryActivity.this, 2, document, url);
        saver.execute();
    }

    /**
     * Maps the receipt's transaction type code to one of the label fields, then wraps it as
     * ddMMyyyy-label-reference using today's date. For example, code 5010 with reference R1 gives
     * "<today>-CEFT-R1". A code outside the listed ones leaves documentName unchanged before
     * wrapping.
     */
    private void buildDocumentName(String typeNo, String refNo) {
        if (typeNo.equals("5012")) {
            documentName = creditCardType;
        } else if (typeNo.equals("5011")) {
            documentName = irdCeftType;
        } else if (typeNo.equals("5010")) {
            documentName = ceftType;
        } else if (typeNo.equals("4003") || typeNo.equals("4004")) {
            documentName = billType;
        } else if (typeNo.equals("4090")) {
            documentName = ownBankCreditCardType;
        } else if (typeNo.equals("5009")) {
            documentName = ownBankType;
        }
        documentName = new SimpleDateFormat("ddMMyyyy").format(new Date()) + "-" + documentName + "-" + refNo;
    }

    /**
     * Binds all receipt labels and the action buttons, and shows today's date until the receipt's
     * createdDate replaces it. It must run before fetchReceipt, because onResponse writes into
     * these views.
     */
    private void bindViews2() {
        bindViews();
        setupVoiceButton();
        statusImage = findViewById(R.id.img_success_fail);
        statusLabel = findViewById(R.id.lblStatus);
        dateLabel = findViewById(R.id.lblDate);
        lblAmount = (TextView) findViewById(R.id.lblAmount);
        imageBankLogo = findViewById(R.id.fromBankLogo);
        accountHolderNameLabel = findViewById(R.id.lblAccHolderName);
        accountNoLabel = findViewById(R.id.lblAccountNo);
        bankLabel = findViewById(R.id.lblBank);
        imageToBankLogo = findViewById(R.id.toBankLogo);
        toAccountHolderNameLabel = findViewById(R.id.lblToAccHolderName);
        toAccountNoLabel = findViewById(R.id.lblToAccountNo);
        toBankLabel = findViewById(R.id.lblToBank);
        remarkLabel = findViewById(R.id.lblRemarkText);
        cyberRefLabel = findViewById(R.id.lblTrxCyberReference);
        transactionRefLabel = findViewById(R.id.lblTransactionReference);
        lblAmountSkeleton = (ProgressBar) findViewById(R.id.progressBar);
        toBankLogoSkeleton = (ProgressBar) findViewById(R.id.progressBarTo);
        lblCurrency = (TextView) findViewById(R.id.lblCurrency);
        debitCardNoLabel = findViewById(R.id.lblDebitCardNo);
        debitAmountLabel = findViewById(R.id.lblDebitAmount);
        refLabel = findViewById(R.id.lblRemark);
        beneficiaryBankLabel = findViewById(R.id.lblBeneficiaryBank);
        beneficiaryAccountNoLabel = findViewById(R.id.lblBenificiaryAccountNo);
        beneficiaryNameLabel = findViewById(R.id.lblBenificairyName);
        casaAccountNoLabel = findViewById(R.id.lblSenderAccount);
        feeLabel = findViewById(R.id.lblFee);
        titleImage = findViewById(R.id.imageView4);
        titleText = findViewById(R.id.textTitle);
        receiverNumberLabel = findViewById(R.id.lblRecieverNo);
        receiverNameLabel = findViewById(R.id.lblBenificairyNameLbl);
        remarkLayout = findViewById(R.id.layoutRemark);
        Date currentTime = Calendar.getInstance().getTime();
        String currentDate = new SimpleDateFormat("dd/MM/yyyy").format(currentTime);
        dateLabel.setText(currentDate);
        txtReference = (TextView) findViewById(R.id.lblReference);
        btnDownload = (Button) findViewById(R.id.btnDownload);
        btnShare = (Button) findViewById(R.id.btnShare);
        pdfLayout = (LinearLayout) findViewById(R.id.pdfLayout);
        // Below Android Q, share needs WRITE_EXTERNAL_STORAGE and writes to a fixed folder under
        // the external storage root. From Q on, it hands PdfSaver only the file name.
        btnShare.setOnClickListener(new DebouncedClickListener() {


            @Override
            public void onSafeClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Dexter.withActivity(CEFTTransactionSuccessSummaryActivity.this)
                            .withPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    // Each grant builds a fresh PdfDocument from the current
                                    // layout, so the file reflects whatever the receipt has filled
                                    // in by then.
                                    if (report.areAllPermissionsGranted()) {
                                        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EXAMPLEBANK WALLET/" + documentName + ".pdf";
                                        List<View> views = new ArrayList<>();
                                        views.add(pdfLayout);
                                        PdfDocument document = buildPdf(views);
                                        // Request code 1 tells the success callback to follow up
                                        // by sharing or emailing the file.
                                        ScopedPdfSaver.ScopedPdfSaveTask saver = new ScopedPdfSaver.ScopedPdfSaveTask(views, filePath,
                                                CEFTTransactionSuccessSummaryActivity.this, CEFTTransactionSuccessSummaryActivity.this, 1, document);

                                        saver.execute();
                                    }
                                    // Checked separately from the grant branch, so a permanent
                                    // denial opens the settings dialog even after a partial grant.
                                    if (report.isAnyPermissionPermanentlyDenied()) {
                                        AppUtils.showPermissionDialog(CEFTTransactionSuccessSummaryActivity.this);
                                    }
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    // Continues the request without showing a rationale, so the
                                    // system prompt appears directly.
                                    token.continuePermissionRequest();
                                }
                            }).check();

                } else {
                    String fileName = documentName + ".pdf";
                    List<View> views = new ArrayList<>();
                    views.add(pdfLayout);
                    PdfDocument document = buildPdf(views);
                    PdfSaver.PdfSaveTask saver = new PdfSaver.PdfSaveTask(views, fileName, CEFTTransactionSuccessSummaryActivity.this, CEFTTransactionSuccessSummaryActivity.this, 1, document);

                    saver.execute();
                }

            }
        });

        // Below Android Q, download saves straight to external storage with request code 2. From Q
        // on, it opens the create-document picker and saves through savePdfToUri once a URI comes
        // back.
        btnDownload.setOnClickListener(new DebouncedClickListener() {


            @Override
            public void onSafeClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Dexter.withActivity(CEFTTransactionSuccessSummaryActivity.this)
                            .withPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    if (report.areAllPermissionsGranted()) {
                                        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EXAMPLEBANK WALLET//" + documentName + ".pdf";
                                        List<View> views = new ArrayList<>();
                                        views.add(pdfLayout);
                                        PdfDocument document = buildPdf(views);
                                        ScopedPdfSaver.ScopedPdfSaveTask saver = new ScopedPdfSaver.ScopedPdfSaveTask(views, filePath,
                                                CEFTTransactionSuccessSummaryActivity.this, CEFTTransactionSuccessSummaryActivity.this, 2, document);

                                        saver.execute();
                                    }
                                    if (report.isAnyPermissionPermanentlyDenied()) {
                                        AppUtils.showPermissionDialog(CEFTTransactionSuccessSummaryActivity.this);
                                    }
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }
                            }).check();
                } else {
                    launchCreateDocument();
                }
            }
        });
    }

    /**
     * Request type 100 is what onResponse switches on. The reference goes both as a property
     * and as the refNo query value.
     */
    private void fetchReceipt() {
        // Sent empty; the request data travels in props and in the query string.
        List<Object> params = new ArrayList<>(2);

        Map<String, String> props = new HashMap<>();
        props.put("ReferenceNumber", referenceNumber);

        new ApiRequestTask(props, "api//ReceiptsEnablement/GetRecieptDetails" + "?refNo=" + referenceNumber, this,
                100, "GET", false).execute(params);
    }

    /**
     * Opens an email chooser with the PDF at filePath attached through the app's FileProvider
     * authority. If that file is missing or unreadable, nothing is shown. ACTION_SENDTO with a
     * mailto URI limits the chooser to email apps, and the recipient array holds a single empty
     * address.
     */
    private void emailPdf() {
        final File file = new File(filePath);

        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ceft_transaction_summary));

        if (file.exists() && file.canRead()) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.selrifen.wallet_new_theme.provider", file));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A device with no app to handle the intent throws ActivityNotFoundException, which is
            // turned into a short error toast.
            try {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_to)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shares a finished file as application/pdf through a FileProvider content URI. The authority
     * string must match the provider declared for the app, or getUriForFile throws.
     */
    private void sharePdf(File file) {
        Uri fileUris = FileProvider.getUriForFile(this, "com.selrifen.wallet_new_theme.provider", file);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ceft_transaction_summary));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris);
        startActivity(shareIntent);
    }

    /**
     * Code 1234 is the speech recognizer started by the voice button; whatever the result, the
     * button's idle background is restored. Code 102 is the create-document picker; only an OK
     * result with data saves the PDF.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        }
        if (requestCode == 102 && resultCode == RESULT_OK) {
            if (data != null) {
                savePdfToUri(data.getData());
            }
        }
        // Called last so the base voice activity still sees every result after this class has
        // handled its own codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bound in setupVoiceButton and used again in onActivityResult to restore its background.
     */
    private ImageButton voiceButton;

    /**
     * Hides the voice button for non-customers while still attaching the listener. A tap asks for
     * RECORD_AUDIO, then either starts speech recognition or explains that voice is off when the
     * "ISVOICE" preference is false.
     */
    private void setupVoiceButton() {
        voiceButton = (ImageButton) findViewById(R.id.btnVoice);
        if (!isCustomer) {
            voiceButton.setVisibility(View.GONE);
        }
        voiceButton.setOnClickListener(new DebouncedClickListener() {


            @Override
            public void onSafeClick(View v) {

                Dexter.withActivity(CEFTTransactionSuccessSummaryActivity.this)
                        .withPermissions(
                                android.Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    if (shPrUtil.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(
                                                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                                        intent.putExtra(
                                                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // The result comes back under 1234, which onActivityResult
                                        // uses to switch the button back from its active
                                        // background set below.
                                        startActivityForResult(intent, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError dialog = new WalletError();
                                        String appName = getResources().getString(R.string.app_name);
                                        String message = getResources().getString(R.string.google_app_enable);
                                        dialog.setTitle(appName);
                                        dialog.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View view) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setMessage(message);
                                        dialog.show(getFragmentManager(), "verify_error");
                                    }
                                }
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(CEFTTransactionSuccessSummaryActivity.this);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                            }
                        }).check();



            }
        });
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it finishes with the same exit
     * animation.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Success callback of the save task. Only request code 1 (share) has a follow-up here; the
     * post defers sharePdf onto the looper of the thread that created the Handler.
     */
    @Override
    public void onSuccess2(final File file, int requestCode) {
        if (requestCode == 1) {
            Handler uiThreadHandler = new Handler();
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    sharePdf(file);
                }
            });
        }


    }

    @Override
    public void onFailure2(Exception e) {
        Toast.makeText(CEFTTransactionSuccessSummaryActivity.this, "Error", Toast.LENGTH_LONG).show();
    }

    /**
     * Second success callback: code 1 opens the email chooser for filePath, and code 2 reports
     * where the file was saved.
     */
    @Override
    public void onSuccess3(final File file1, int requestCode) {
        Toast.makeText(CEFTTransactionSuccessSummaryActivity.this, "Success", Toast.LENGTH_LONG).show();

        if (requestCode == 1) {
            Handler uiThreadHandler = new Handler();
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    emailPdf();
                }
            });
        } else if (requestCode == 2) {
            Handler uiThreadHandler = new Handler();
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    final WalletError dialog = new WalletError();
                    String appName = getResources().getString(R.string.app_name);
                    String message = getResources().getString(R.string.file_download_complete);
                    dialog.setTitle(appName);
                    dialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    String pathName = file1.getAbsolutePath();
                    // For "/storage/emulated/0/Folder/name.pdf", splitting on "/" gives an empty
                    // first item plus five segments. Keeping index 4 onward leaves "Folder" and
                    // "name.pdf", which are joined back as "/Folder/name.pdf" after the
                    // location_sdcard text. A path with fewer than five parts yields only that
                    // text.
                    String[] fullPath = file1.getPath().split("/");
                    // Drop the first path segments so only the part below the storage root is shown
                    String[] finalPath = fullPath.length < 4 ? new String[]{} : Arrays.copyOfRange(fullPath, 4, fullPath.length);
                    String savingPath = "";
                    for (int i = 0; i < finalPath.length; i++) {
                        savingPath += "/" + finalPath[i];
                    }
                    savingPath = getResources().getString(R.string.location_sdcard) + savingPath;
                    dialog.setMessage(message + "\n" + savingPath);
                    dialog.show(getFragmentManager(), "verify_error");
                }
            });
        }
    }

    /**
     * Asks the system picker for a new openable PDF named after documentName. The chosen URI
     * returns in onActivityResult under code 102, which leads to savePdfToUri.
     */
    public void launchCreateDocument() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Create a file with the requested MIME type.
        intent.setType("application/pdf");
        String timeStamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        Date currentTime = Calendar.getInstance().getTime();
        String currentDate = new SimpleDateFormat("yyyyMMddHHmmss").format(currentTime);

        intent.putExtra(Intent.EXTRA_TITLE, documentName + ".pdf");
        // Hints at the Downloads directory as the picker's starting place.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOWNLOADS);

        startActivityForResult(intent, 102);
    }

    /**
     * This overload ignores the response; receipts arrive through the three-argument overload
     * below.
     */
    @Override
    public void onResponse(String message, int requestCode) {

    }

    /**
     * Builds three dialogs but shows at most one. dialog (401/408) sends the user to login,
     * dialog2 only dismisses, and dialog1 dismisses and leaves the screen. While
     * SessionTimer.sessionExpired is set, the 401/408 and 500 branches and the parse-failure path
     * stay silent.
     */
    @Override
    public void onResponse(String response, int requestType, int statusCode) {
        WalletError dialog = new WalletError();
        String appName = getResources().getString(R.string.app_name);
        dialog.setTitle(appName);
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
                Intent i = new Intent(CEFTTransactionSuccessSummaryActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                i.putExtras(bundle);
                startActivity(i);
            }
        });

        final WalletError dialog2 = new WalletError();
        String appName4 = getResources().getString(R.string.app_name);
        dialog2.setTitle(appName4);
        dialog2.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog2.dismiss();
            }
        });

        final WalletError dialog1 = new WalletError();
        String appName3 = getResources().getString(R.string.app_name);
        dialog1.setTitle(appName3);
        dialog1.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog1.dismiss();
                onBackPressed();
            }
        });

        // Session errors show the server text and route to login, unless session expiry is already
        // being handled elsewhere.
        if (statusCode == 401 || statusCode == 408) {
            if (!SessionTimer.sessionExpired) {
                dialog.setMessage(response);
                dialog.show(getFragmentManager(), "verify_error");
            }
        } else if (statusCode != 500) {
            switch (requestType) {
                case 100:
                    try {
                        JSONObject json = new JSONObject(response);
                        String statusCode2 = json.getString("statusCode");
                        // The body's own statusCode string must equal ApiRequestTask.enabledValue
                        // for the receipt data to be used. Otherwise its message, or the generic
                        // error text when empty, is shown.
                        if (statusCode2.equals(ApiRequestTask.enabledValue)) {
                            JSONObject data = json.getJSONObject("data");
                            String dateStr = data.getString("createdDate");
                            // Converts the server timestamp from ISO-like "yyyy-MM-dd'T'HH:mm:ss"
                            // to a weekday, day, month name, year and time form. If parsing fails,
                            // the raw string is shown unchanged.
                            DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            DateFormat targetFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm");
                            try {
                                Date date = originalFormat.parse(dateStr);
                                dateStr = targetFormat.format(date);
                            } catch (ParseException e) {
                            }
                            dateLabel.setText(dateStr);
                            accountHolderNameLabel.setText(data.getString("senderFirstName"));
                            accountNoLabel.setText(data.getString("sender"));
                            bankLabel.setText(data.getString("senderBankName"));
                            String fromLogoUrl = data.getString("senderBankLogo");
                            // The logo is loaded only for a real URL: an empty value or the
                            // literal text "null" skips Picasso, so the spinner it would hide
                            // stays visible.
                            if (fromLogoUrl != null && !fromLogoUrl.equals("") && !fromLogoUrl.equals("null")) {
                                PicassoProvider.getPicasso(this)
                                        .load(fromLogoUrl)
                                        .error(R.drawable.nologo)
                                        .noPlaceholder().centerInside()
                                        .resize(70, 70)
                                        .onlyScaleDown().noFade()
                                        .into(imageBankLogo, new Callback() {
                                            @Override
                                            public void onError(Exception e) {
                                                lblAmountSkeleton.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onSuccess() {
                                                lblAmountSkeleton.setVisibility(View.GONE);
                                            }
                                        });
                            }


                            String receiverName = data.getString("receiverName");
                            // A literal "null" from the server is shown as blank text rather than
                            // the word null.
                            receiverName = !data.getString("receiverName").equals("null") && data.getString("receiverName") != null ? receiverName : "";
                            toAccountHolderNameLabel.setText(receiverName);
                            toAccountNoLabel.setText(data.getString("receiver"));
                            toBankLabel.setText(data.getString("receiverProviderName"));

                            String toLogoUrl = data.getString("receiverProviderLogo");

                            if (toLogoUrl != null && !toLogoUrl.equals("") && !toLogoUrl.equals("null")) {
                                PicassoProvider.getPicasso(this)
                                        .load(toLogoUrl)
                                        .error(R.drawable.nologo)
                                        .noPlaceholder().centerInside()
                                        .resize(70, 70)
                                        .noFade()
                                        .into(imageToBankLogo, new Callback() {
                                            @Override
                                            public void onError(Exception e) {
                                                toBankLogoSkeleton.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onSuccess() {
                                                toBankLogoSkeleton.setVisibility(View.GONE);
                                            }
                                        });
                            }
                            String remark = data.getString("remark");
                            remark = !data.getString("remark").equals("null") && data.getString("remark") != null ? remark : "";
                            remarkLabel.setText(remark);
                            lblAmount.setText(AppUtils.formatAmount(data.getString("amount")));
                            lblCurrency.setText(shPrUtil.getStringOrEmpty("CURRENCY"));
                            transactionRefLabel.setText(data.getString("transactionReferenceNumber"));
                            cyberRefLabel.setText(data.getString("concatCyberReferenceNumber"));
                            // Must run after the receipt fields are read, since the file name
                            // needs the type code and the transaction reference.
                            buildDocumentName(data.getString("esbTransactionTypeCode"), data.getString("transactionReferenceNumber"));
                            boolean status = data.getBoolean("isSuccess");
                            // A failed transfer hides both share and download, so no PDF can be
                            // produced for it.
                            if (status) {
                                statusLabel.setText(getResources().getString(R.string.transaction_success));
                                statusImage.setBackgroundResource(R.drawable.green_tick);
                            } else {
                                statusLabel.setText(getResources().getString(R.string.transaction_failed));
                                statusImage.setBackgroundResource(R.drawable.red_tick);
                                btnDownload.setVisibility(View.GONE);
                                btnShare.setVisibility(View.GONE);
                            }

                        } else {
                            String message = json.getString("message");
                            response = message == null || message.length() == 0 ? getResources().getString(R.string.error) : message;
                            dialog2.setMessage(response);
                            dialog2.show(getFragmentManager(), "verify_error");
                        }
                        break;
                    } catch (Exception e) {
                        response = getResources().getString(R.string.communication_error_message);
                        if (SessionTimer.sessionExpired) {
                            break;
                        }
                        dialog2.setMessage(response);
                        dialog2.show(getFragmentManager(), "verify_error");
                        break;
                    }


                default:
                    break;
            }
        } else if (!SessionTimer.sessionExpired) {
            dialog2.setMessage(response);
            dialog2.show(getFragmentManager(), "verify_error");
        }
    }

    @Override
    public void onFailure(Exception e) {
        Toast.makeText(CEFTTransactionSuccessSummaryActivity.this, "Error", Toast.LENGTH_LONG).show();
    }

    /**
     * Finishes this screen without running the base back handling, using the reverse of the entry
     * animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * The preference store, loggedUser and isCustomer must be set before bindViews2, which reads
     * them. The launching intent must carry extras with "REFERENCE", or getExtras().getString
     * throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ceft_success_transaction_summary);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        shPrUtil = new PreferenceStore(this);
        try {
            // The logged-in user id is stored encrypted; if decryption fails, loggedUser stays
            // null, and the preference keys built from it begin with "null".
            loggedUser = new String(LegacyAesCipher.decrypt(shPrUtil.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {

        }
        isCustomer = shPrUtil.getBooleanOrTrue("IS_CUSTOMER");
        referenceNumber = getIntent().getExtras().getString("REFERENCE");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        bindViews2();
        // Runs last, once every label the response will write to has been bound.
        fetchReceipt();


    }

    /**
     * Clearing both timeout flags on each return lets onResponse show its dialogs again after a
     * session expiry elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }
}
