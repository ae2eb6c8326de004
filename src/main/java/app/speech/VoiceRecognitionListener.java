/*
 * Connects Android speech recognition to the voice home screen. Of all the recognizer callbacks,
 * only onResults acts: it pulls the candidate phrase list out of the results bundle and hands it
 * to the activity's routeVoiceCommand. Readiness, audio level, partial results and errors are
 * ignored, so a failed recognition simply produces no command.
 */
package app.speech;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import app.config.VoiceHomeActivity;

/**
 * Passes the recognizer's candidate phrases to the screen's voice command routing.
 */
public class VoiceRecognitionListener implements RecognitionListener {
    private VoiceHomeActivity activity;

    public VoiceRecognitionListener(VoiceHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    /**
     * Errors are dropped without any call to the activity, so nothing on screen reacts to a failed
     * listen.
     */
    @Override
    public void onError(int error) {
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches != null) {
            this.activity.routeVoiceCommand(matches);
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
