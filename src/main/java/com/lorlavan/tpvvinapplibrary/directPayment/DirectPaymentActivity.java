/*
 * Collects a card number, expiry and CVV in a themed form, formats and checks each field as the
 * user types, and hands the values to a presenter. onCreate styles the screen from the static
 * TPVVConfiguration and UIDirectPaymentConfig settings. It then installs three TextWatchers that
 * share the isReferenced flag and the previous-text fields, and builds the presenter. When the
 * launching intent carries the reference extra, the fields are masked and locked and the pay
 * button submits empty strings. The presenter drives the screen back through showProgress and
 * close.
 */
package com.lorlavan.tpvvinapplibrary.directPayment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.lorlavan.tpvvinapplibrary.BaseActivity;
import com.lorlavan.tpvvinapplibrary.R;
import com.lorlavan.tpvvinapplibrary.RequestManager;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.UIDirectPaymentConfig;
import com.lorlavan.tpvvinapplibrary.directPayment.data.remote.PaymentGateway;
import com.lorlavan.tpvvinapplibrary.network.PayloadEncoder;
import com.lorlavan.tpvvinapplibrary.network.http.RequestFactory;

import java.util.Calendar;
import java.util.regex.Pattern;

public class DirectPaymentActivity extends BaseActivity implements DirectPaymentContract.PaymentView {

    private ImageView backButton;
    private ConstraintLayout formLayout;
    private DirectPaymentContract.PaymentActions presenter;
    private Button payButton;
    private ProgressBar progressBar;
    private TextInputLayout expiryLayout;
    private TextInputLayout cardLayout;
    private TextInputLayout cvvLayout;
    private ImageView logoView;
    private LinearLayout topBarLayout;
    private TextView titleView;
    private TextView infoView;
    /**
     * Set before the masked placeholders are written, so every watcher returns early instead of
     * formatting or validating the placeholder text.
     */
    private boolean isReferenced = false;
    /**
     * Marks that the expiry watcher already added a slash in the current pass, so the second
     * formatting rule does not add another.
     */
    private Boolean slashInserted = false;
    /**
     * Captured in beforeTextChanged. Comparing its length with the new text tells typing (longer)
     * from deleting, so the slash is only added while the text grows.
     */
    private String previousExpiry = "";
    /**
     * Same grow-or-shrink snapshot for the card field, used to decide whether a dash may be
     * inserted.
     */
    private String previousCardNumber = "";

    public DirectPaymentActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Block screenshots and screen recording while card data is shown
        Window window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_direct_payment);
        this.payButton = (Button) this.findViewById(R.id.btn_accept);
        this.cvvLayout = (TextInputLayout) this.findViewById(R.id.it_cvv);
        this.cardLayout = (TextInputLayout) this.findViewById(R.id.it_cardNumber);
        this.expiryLayout = (TextInputLayout) this.findViewById(R.id.it_expiryDate);
        this.progressBar = (ProgressBar) this.findViewById(R.id.pb_progressbar);
        this.formLayout = (ConstraintLayout) this.findViewById(R.id.ly_form);
        this.logoView = (ImageView) this.findViewById(R.id.iv_logo);
        this.topBarLayout = (LinearLayout) this.findViewById(R.id.ly_topBar);
        this.titleView = (TextView) this.findViewById(R.id.tv_title);
        this.infoView = (TextView) this.findViewById(R.id.tv_info);

        // Only the instance is checked for null; every value below is read through static getters.
        // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
        UIDirectPaymentConfig uiDirectPaymentConfig = TPVVConfiguration.getUiDirectPaymentConfig();

        // The global tint is applied first with MULTIPLY; a progress bar color from the
        // direct-payment config replaces it with SRC_IN.
        if (TPVVConfiguration.getProgressBarColor() != null) {
            this.progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(TPVVConfiguration.getProgressBarColor()), PorterDuff.Mode.MULTIPLY);
        }

        if (uiDirectPaymentConfig != null) {
            if (UIDirectPaymentConfig.getLogo() != null) {
                this.logoView.setImageBitmap(UIDirectPaymentConfig.getLogo());
            }

            if (UIDirectPaymentConfig.getProgressBarColor() != null) {
                this.progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(UIDirectPaymentConfig.getProgressBarColor()), PorterDuff.Mode.SRC_IN);
            }
            if (UIDirectPaymentConfig.getTopBarColor() != null) {
                this.topBarLayout.setBackgroundColor(Color.parseColor(UIDirectPaymentConfig.getTopBarColor()));
            }
            if (UIDirectPaymentConfig.getBackgroundColor() != null) {
                this.formLayout.setBackground(new ColorDrawable(Color.parseColor(UIDirectPaymentConfig.getBackgroundColor())));
            }
            if (UIDirectPaymentConfig.getCardHeadText() != null) {
                this.titleView.setText(UIDirectPaymentConfig.getCardHeadText());
            }
            if (UIDirectPaymentConfig.getCardHeadTextColor() != null) {
                this.titleView.setTextColor(Color.parseColor(UIDirectPaymentConfig.getCardHeadTextColor()));
            }
            if (UIDirectPaymentConfig.getCardHeadTextBackgroundColor() != null) {
                this.titleView.setBackgroundColor(Color.parseColor(UIDirectPaymentConfig.getCardHeadTextBackgroundColor()));
            }
            if (UIDirectPaymentConfig.getCardText() != null) {
                this.cardLayout.setHint(UIDirectPaymentConfig.getCardText());
            }
            if (UIDirectPaymentConfig.getCardTextError() != null) {
                this.cardNumberError = UIDirectPaymentConfig.getCardTextError();
            }
            if (UIDirectPaymentConfig.getExpiryText() != null) {
                this.expiryLayout.setHint(UIDirectPaymentConfig.getExpiryText());
            }
            if (UIDirectPaymentConfig.getExpiryTextError() != null) {
                this.expiryError = UIDirectPaymentConfig.getExpiryTextError();
            }
            if (UIDirectPaymentConfig.getCvvText() != null) {
                this.cvvLayout.setHint(UIDirectPaymentConfig.getCvvText());
            }
            if (UIDirectPaymentConfig.getCvvTextError() != null) {
                this.cvvError = UIDirectPaymentConfig.getCvvTextError();
            }
            if (UIDirectPaymentConfig.getInfoText() != null) {
                this.infoView.setText(UIDirectPaymentConfig.getInfoText());
            }
            if (UIDirectPaymentConfig.getInfoTextColor() != null) {
                this.infoView.setTextColor(Color.parseColor(UIDirectPaymentConfig.getInfoTextColor()));
            }
            if (UIDirectPaymentConfig.getBtnText() != null) {
                this.payButton.setText(UIDirectPaymentConfig.getBtnText());
            }
            if (UIDirectPaymentConfig.getBtnTextColor() != null) {
                this.payButton.setTextColor(Color.parseColor(UIDirectPaymentConfig.getBtnTextColor()));
            }
            if (UIDirectPaymentConfig.getBtnBackgroundColor() != null) {
                this.payButton.getBackground().setColorFilter(Color.parseColor(UIDirectPaymentConfig.getBtnBackgroundColor()), PorterDuff.Mode.MULTIPLY);
            }
        }

        this.cvvLayout.getEditText().addTextChangedListener(new TextWatcher() {
            public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (isReferenced) return;
                // A CVV shorter than three characters shows the configured error on every
                // keystroke; three or more clears it.
                if (cvvLayout.getEditText().getText().length() < 3) {
                    cvvLayout.setError(UIDirectPaymentConfig.getCvvTextError());
                } else {
                    cvvLayout.setError(null);
                }
            }

            public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public final void afterTextChanged(Editable editable) {
            }
        });
        this.cardLayout.getEditText().addTextChangedListener(new TextWatcher() {
            public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Snapshot taken before the edit, for the grow-or-shrink test in afterTextChanged.
                previousCardNumber = cardLayout.getEditText().getText().toString();
            }

            public final void afterTextChanged(Editable editable) {
                if (isReferenced) return;

                if (cardLayout.getEditText().getText().length() == 0 || !isValidCardNumber(cardLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "")).booleanValue()) {
                    cardLayout.setError(null);

                }

                // Runs on every change, including the nested pass that the setText below triggers.
                updateCardBrandIcon(DirectPaymentActivity.this);
                String cardNumberNoGaps = DirectPaymentActivity.this.cardLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "");
                String cardNumber = DirectPaymentActivity.this.cardLayout.getEditText().getText().toString();
                int cardNumberLength = DirectPaymentActivity.this.cardLayout.getEditText().getText().toString().length();
                int lastIndex;
                // Insert a separator after every group of four digits while typing forward
                if (cardNumberNoGaps.length() >= 5) {
                    lastIndex = cardNumber.length() - 5;
                    int lastIndexWithGap = cardNumberLength - 1;
                    String lastFourDigits = cardNumber.substring(lastIndex, lastIndexWithGap).replaceAll("[^\\d.]", "");
                    if (lastFourDigits.length() == 4) {
                        // Only when the text grew, so deleting back over a dash does not put it
                        // straight back.
                        if (cardNumberLength > DirectPaymentActivity.this.previousCardNumber.length()) {

                            DirectPaymentActivity.this.cardLayout.getEditText().setText(DirectPaymentActivity.this.cardLayout.getEditText().getText().toString().substring(0, lastIndexWithGap) + "-" + DirectPaymentActivity.this.cardLayout.getEditText().getText().toString().substring(lastIndexWithGap));
                            // Keeps the cursor at the end after the whole text is replaced.
                            DirectPaymentActivity.this.cardLayout.getEditText().setSelection(DirectPaymentActivity.this.cardLayout.getEditText().getText().length());

                        }
                    }
                }

                // Luhn-checks only when 13 to 16 digits are present; shorter or longer input keeps
                // whatever error state it already had.
                String aux = DirectPaymentActivity.this.cardLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "");
                if ((aux.length() >= 13) && (aux.length() <= 16)) {
                    if (!isValidCardNumber(aux).booleanValue()) {
                        cardLayout.setError(UIDirectPaymentConfig.getCardTextError());
                    } else {
                        cardLayout.setError(null);
                    }
                }
            }
        });
        this.expiryLayout.getEditText().addTextChangedListener(new TextWatcher() {
            public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                previousExpiry = expiryLayout.getEditText().getText().toString();
            }

            public final void afterTextChanged(Editable editable) {
                if (isReferenced) return;

                // Reset on each pass. The nested pass triggered by setText also resets it, but by
                // then the text already holds a slash.
                slashInserted = false;

                if (expiryLayout.getEditText().getText().length() == 0) {
                    expiryLayout.setError(null);
                }

                int month;

                // Formats the expiry date as MM/YY
                if (previousExpiry.length() == 2) {
                    if ((expiryLayout.getEditText().getText().toString().length() == 3) && (expiryLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "").length() == 3)) {
                        slashInserted = true;
                        expiryLayout.getEditText().setText(expiryLayout.getEditText().getText().toString().substring(0, 2) + "/" + expiryLayout.getEditText().getText().toString().substring(2));
                        expiryLayout.getEditText().setSelection(expiryLayout.getEditText().getText().length());
                    }
                }

                // Two digits, no slash yet, and the text grew: "1" to "12" becomes "12/". Deleting
                // from "12/" to "12" leaves previousExpiry longer, so the slash is not re-added
                // and the user can erase past it.
                if (expiryLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "").length() == 2) {
                    if (!slashInserted) {
                        if (!expiryLayout.getEditText().getText().toString().toString().contains("/")) {
                            if (previousExpiry.length() < expiryLayout.getEditText().getText().toString().length()) {
                                slashInserted = true;
                                expiryLayout.getEditText().setText(expiryLayout.getEditText().getText() + "/");
                                expiryLayout.getEditText().setSelection(expiryLayout.getEditText().getText().length());

                            }
                        }
                    }
                }

                // Five characters are read as MM/YY: characters 0–1 are the month and 3–4 the
                // year. Integer.parseInt throws NumberFormatException if those positions hold
                // anything but digits.
                if (expiryLayout.getEditText().getText().length() == 5) {
                    String year = expiryLayout.getEditText().getText().toString().substring(3);
                    String enteredMonth = expiryLayout.getEditText().getText().toString().substring(0, 2);
                    boolean expiryControl = true;

                    // Compares two-digit years: the current year mod 100 against YY. Example: with
                    // current two-digit year 30 and month 6, "05/30" shows the error, while
                    // "06/30" and "01/31" clear it; a month of 00 or 13 always shows it.
                    int actualYear = Calendar.getInstance().get(Calendar.YEAR);
                    actualYear = actualYear % 100;

                    // MONTH is zero-based, so +1 gives 1 to 12.
                    month = Calendar.getInstance().get(Calendar.MONTH) + 1;


                    if (((Integer.parseInt(enteredMonth) <= 0) || (Integer.parseInt(enteredMonth) > 12))
                            || (Integer.parseInt(year) < actualYear)
                            || (Integer.parseInt(year) < actualYear)
                            || ((Integer.parseInt(year) == actualYear) && (Integer.parseInt(enteredMonth) < month))) {
                        expiryControl = false;
                    }

                    if (!expiryControl) {
                        expiryLayout.setError(UIDirectPaymentConfig.getExpiryTextError());
                    } else {
                        expiryLayout.setError(null);
                    }

                }

            }
        });
        this.backButton = (ImageView) this.findViewById(R.id.ic_backButton);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Calls the superclass directly because this class overrides onBackPressed to do
                // nothing, so only this button leaves the screen. The presenter is then told to
                // cancel.
                DirectPaymentActivity.super.onBackPressed();
                DirectPaymentActivity.this.presenter.cancel();
            }
        });
        // The activity is passed twice, once as the payment view. The gateway receives the payload
        // that RequestFactory builds for this context, encoded by PayloadEncoder.
        DirectPaymentPresenter directPaymentPresenter = new DirectPaymentPresenter(RequestManager.getRequestQueue(), this, new PaymentGateway(PayloadEncoder.encode(RequestFactory.create(this))), this);
        this.presenter = directPaymentPresenter;

        // Reference mode: no card data is typed, so placeholders are shown and the inputs are
        // disabled with no input type.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("withRefererence") != null) {
                isReferenced = true;
                this.cardLayout.getEditText().setText("**** **** **** ****");
                this.cardLayout.setEnabled(false);
                this.cardLayout.getEditText().setInputType(InputType.TYPE_NULL);
                this.expiryLayout.getEditText().setText("**/**");
                this.expiryLayout.getEditText().setEnabled(false);
                this.expiryLayout.getEditText().setInputType(InputType.TYPE_NULL);
                this.cvvLayout.getEditText().setText("***");
                this.cvvLayout.getEditText().setEnabled(false);
                this.cvvLayout.getEditText().setInputType(InputType.TYPE_NULL);
            }
        }

        this.payButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (getIntent().getExtras() != null) {
                    if (getIntent().getExtras().getString("withRefererence") != null) {
                        // In reference mode the presenter gets three empty strings and no field
                        // checks run.
                        presenter.submitPayment("", "", "");
                        return;
                    }
                }

                // Expiry is sent as YYMM
                if ((cvvLayout.getEditText().getText().length() >= 3) && (expiryLayout.getEditText().getText().length() >= 5) && (cardLayout.getEditText().getText().length() >= 13)) {
                    // Submission needs at least 3 CVV characters, 5 expiry characters and 13 card
                    // characters, dashes included. Separators are stripped before sending, so
                    // "12/27" becomes "1227" and then "2712". The error checks below run whether
                    // or not the payment was submitted.
                    presenter.submitPayment(cardLayout.getEditText().getText().toString().replaceAll("[^\\d.]", ""), cvvLayout.getEditText().getText().toString().toString(), expiryLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "").substring(2) + expiryLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "").substring(0, 2));
                }

                if (cvvLayout.getEditText().getText().length() < 3) {
                    cvvLayout.setError(UIDirectPaymentConfig.getCvvTextError());
                }

                if (expiryLayout.getEditText().getText().length() < 5) {
                    expiryLayout.setError(UIDirectPaymentConfig.getExpiryTextError());
                }

                // Counts digits only (13 to 16 accepted); the Luhn result is not checked again
                // here.
                if ((cardLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "").length() < 13) || (cardLayout.getEditText().getText().toString().replaceAll("[^\\d.]", "").length() > 16)) {
                    cardLayout.setError(UIDirectPaymentConfig.getCardTextError());
                }
            }
        });
    }

    /**
     * Error texts copied from UIDirectPaymentConfig in onCreate when it supplies them; otherwise
     * they stay null.
     */
    String cardNumberError;
    String expiryError;
    String cvvError;

    @Override
    public final void showProgress() {
        // From and to alpha are both 0.5 with zero duration and fill-after, so the form dims to
        // half opacity at once and stays that way. Disabling the inputs and both buttons stops
        // further edits or taps while the payment runs.
        AlphaAnimation fadeAnimation = new AlphaAnimation(0.5F, 0.5F);
        fadeAnimation.setDuration(0L);
        fadeAnimation.setFillAfter(true);
        this.expiryLayout.setEnabled(false);
        this.cardLayout.setEnabled(false);
        this.cvvLayout.setEnabled(false);
        this.backButton.setEnabled(false);
        this.payButton.setEnabled(false);
        this.formLayout.startAnimation(fadeAnimation);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void close() {
        this.finish();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Luhn checksum
    static Boolean isValidCardNumber(String cardNumber) {
        // Accepts 13 to 19 characters, and each must be a single digit for Integer.parseInt.
        if ((cardNumber.length() > 19) || (cardNumber.length() < 13)) {
            return false;
        }

        int[] intCardNumber = new int[cardNumber.length()];
        for (int i = 0; i < cardNumber.length(); i++) {
            intCardNumber[i] = Integer.parseInt(cardNumber.substring(i, i + 1));
        }
        // Doubles every second digit from the right, starting with the one next to the check
        // digit, and replaces results above 9 by their digit sum (14 → 4+1 = 5). Example: for
        // "4111111111111111" the eight doubled positions give 8 + 7×2 = 22, and the eight others
        // give 8. The total is 30, so the number is valid.
        for (int i = intCardNumber.length - 2; i >= 0; i = i - 2) {
            int current = intCardNumber[i];
            current = current * 2;
            if (current > 9) {
                current = current % 10 + 1;
            }
            intCardNumber[i] = current;
        }
        int sum = 0;
        for (int i = 0; i < intCardNumber.length; i++) {
            sum = sum + intCardNumber[i];
        }
        if (sum % 10 == 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Sets the card field's left icon from the digits typed so far. Patterns are tried in order
     * and the first match wins; no match, including empty input, shows a generic card icon.
     * Prefixes are 4 for Visa, 51–55 MasterCard, 34/37 Amex, 6011 Discover, 300–305 Diners and
     * 3528–3589 JCB. JCB needs four digits before it matches, so "35" alone shows the generic
     * icon.
     */
    static void updateCardBrandIcon(DirectPaymentActivity instance) {
        Pattern visaPattern = Pattern.compile("^(4)\\d*");
        Pattern masterCardPattern = Pattern.compile("^5[1-5]\\d*");
        Pattern amexPattern = Pattern.compile("^3(4|7)\\d*");
        Pattern discoverPattern = Pattern.compile("^6011\\d*");
        Pattern dinersPattern = Pattern.compile("^30[0-5]\\d*");
        Pattern jcbPattern = Pattern.compile("^35(2[89]|[3-8][0-9])\\d*");

        String cardText = instance.cardLayout.getEditText().getText().toString();
        String digits = cardText.replaceAll("[^\\d.]", "");
        if (visaPattern.matcher(digits).matches()) {
            instance.cardLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visa, 0, 0, 0);

        } else if (masterCardPattern.matcher(digits).matches()) {
            instance.cardLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mc, 0, 0, 0);

        } else if (amexPattern.matcher(digits).matches()) {
            instance.cardLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_amex, 0, 0, 0);

        } else if (discoverPattern.matcher(digits).matches()) {
            instance.cardLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_discovery, 0, 0, 0);

        } else if (dinersPattern.matcher(digits).matches()) {
            instance.cardLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dinners, 0, 0, 0);

        } else if (jcbPattern.matcher(digits).matches()) {
            instance.cardLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_jcb, 0, 0, 0);

        } else {
            instance.cardLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_credit_card_black_24dp, 0, 0, 0);
        }
    }
}
