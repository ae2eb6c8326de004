/*
 * Checks two behaviours every screen relies on, under Robolectric. A DebouncedClickListener must
 * drop taps that come too soon after an accepted one. A CeftTransaction must survive being put in
 * an Intent, flattened into a Parcel and rebuilt with all the fields the transfer screens read
 * back.
 */
package com.selrifen.wallet_new_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.model.CeftTransaction;
import app.wallet.ui.DebouncedClickListener;

/** The rules that every screen rests on: the click debounce, and a model crossing screens. */
@RunWith(RobolectricTestRunner.class)
public class SharedPiecesTest {
    @Test
    public void aClickWithinASecondOfTheLastAcceptedOneIsDropped() {
        // A one-element array lets the anonymous listener raise a count that the test then reads,
        // since a captured local int would have to stay effectively final.
        int[] clicks = {0};
        View button = new View(RuntimeEnvironment.getApplication());
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                clicks[0]++;
            }
        });
        // Moving the shadow clock five seconds first puts the opening tap well past the clock's
        // start, so it is accepted whatever start time the listener assumes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        button.performClick();
        // 600 ms after the accepted tap, this tap falls inside the one-second window and is
        // dropped, so the count stays at 1.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        button.performClick();
        assertEquals(1, clicks[0]);
        // 600 + 400 = 1000 ms after the accepted tap, so a gap of exactly one second is enough for
        // the third tap to count.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        button.performClick();
        assertEquals(2, clicks[0]);
    }

    @Test
    public void aTransferKeepsWhatTheSummaryAndOtpScreensReadBack() {
        CeftTransaction transfer = new CeftTransaction();
        transfer.setFundingAccountNumber("100200300401");
        transfer.setBankCode("7010");
        transfer.setBankName("Other Bank");
        transfer.setBeneficiaryBranchCode("001");
        transfer.setOtherAccountNumber("8001234567");
        transfer.setBeneficiaryName("A Receiver");
        transfer.setAmount("1500.00");
        transfer.setRemark("rent");
        transfer.setMobileNo("0771234567");
        transfer.setVerificationTypeCode("5010");
        transfer.setPreviousTransaction(true);

        // Writing the whole Intent out and reading it back through Intent.CREATOR forces the
        // extras to be flattened and rebuilt, as happens between screens; a Bundle that is never
        // parcelled would just hand back the same object.
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("TRANSACTION", transfer).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle extras = Intent.CREATOR.createFromParcel(parcel).getExtras();
        // The rebuilt Bundle needs CeftTransaction's class loader to unparcel a class from the
        // app, or reading the extra fails to find the class.
        extras.setClassLoader(CeftTransaction.class.getClassLoader());
        CeftTransaction back = extras.getParcelable("TRANSACTION");
        // The parcel is recycled only after getParcelable has pulled the transaction out of the
        // Bundle, which may unparcel lazily.
        parcel.recycle();

        assertEquals("100200300401", back.getFundingAccountNumber());
        assertEquals("7010", back.getBankCode());
        assertEquals("Other Bank", back.getBankName());
        assertEquals("8001234567", back.getOtherAccountNumber());
        assertEquals("A Receiver", back.getBeneficiaryName());
        assertEquals("1500.00", back.getAmount());
        assertEquals("rent", back.getRemark());
        assertEquals("0771234567", back.getMobileNo());
        assertEquals("5010", back.getVerificationTypeCode());
        assertTrue(back.isPreviousTransaction());
    }
}
