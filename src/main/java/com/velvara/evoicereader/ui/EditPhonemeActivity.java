/*
 * Lets the user edit one pronunciation rule (a word or regex pattern, its replacement phonemes,
 * and IPA and regex switches), preview it against the book and save it through the bound
 * verbaliser. onVerbaliserConnected loads the rule named by the "phoneme" intent extra into the
 * fields, or starts a new one. findMatch scans a chapter for sentences the pattern matches and
 * builds two highlighted texts, the original and the replaced version, which showMatchResults and
 * showReplacementResults display. Editing either field clears the shown results, because they no
 * longer fit. saveAndFinish writes the rule and returns a result code and the trimmed pattern to
 * the caller.
 */
package com.velvara.evoicereader.ui;

import app.book.Book2;
import app.book.Sentence;

import app.reader.model.Chapter;
import app.reader.model.Segment;

import logging.AppLog;

import app.dialog.DialogHelper;
import app.dialog.VerbaliserBoundActivity;

import app.speech.Bookmark;

import app.res.ColorRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.IdRes;

import app.sentences.SpannableBuilder;

import app.reader.settings.TwoColorSpan;

import util.TextUtil;

import com.velvara.evoicereader.preference.AppPrefs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Layout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velvara.evoicereader.verbaliser.Verbaliser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Depends on the verbaliser field and the onVerbaliserConnected callback from
 * VerbaliserBoundActivity. Every speak and save action goes through that verbaliser.
 */
public class EditPhonemeActivity extends VerbaliserBoundActivity {

    /**
     * Tag for AppLog output, checked with isLoggable before each log call.
     */
    private static final String TAG = "PHONEME";

    /**
     * Set once the verbaliser connects. Until then it is null, and the find button stays hidden,
     * so findAndShowMatches is not reachable without a book.
     */
    private Book2 book;
    /**
     * True when no rule existed for the incoming pattern. saveAndFinish then asks for confirmation
     * before overwriting a rule with the same pattern.
     */
    private boolean creatingNew = false;

    /**
     * Any edit to the pattern makes the shown matches stale, so it clears the matches and, through
     * clearMatches, the replacements too.
     */
    private static void onPhonemeTextChanged(EditPhonemeActivity activity) {
        activity.clearMatches();
    }

    /**
     * An edit to the phonemes only changes the replaced text, so the shown matches stay.
     */
    private static void onReplacementTextChanged(EditPhonemeActivity activity) {
        activity.clearReplacements();
    }

    /**
     * Drives the find button's toggle: true makes the next click hide the results instead of
     * searching again.
     */
    private boolean matchesShown;
    private String searchPattern;
    private Chapter searchChapter;
    /**
     * Index of the sentence last matched in searchChapter. -1 means no current match, and next and
     * previous then report that there are no more matches.
     */
    private int matchIndex = -1;
    /**
     * Plain text of the matched sentence, spoken by the "speak original" button.
     */
    private String currentSentence;
    /**
     * Matched sentence with its neighbouring sentences as context, with each match and the whole
     * sentence highlighted.
     */
    private SpannableBuilder verbalisedText;
    /**
     * Position of the first match within verbalisedText, used to scroll it into view.
     */
    private int firstMatchOffset;

    /**
     * Same toggle role as matchesShown, for the replacements button.
     */
    private boolean replacementsShown;
    /**
     * Sentence after replaceAll with the raw phonemes text, spoken by the "speak replaced" button.
     */
    private String currentReplacement;
    private SpannableBuilder replacedText;
    /**
     * Position of the first replacement within replacedText.
     */
    private int firstReplacementOffset;

    /**
     * Searches chapter m for the next sentence matching regex, starting at matchIndex + move. move
     * 1 goes forward, -1 goes backward, and 0 re-examines the current sentence. With matchIndex -1
     * and move 0 the loop never runs and the result is false. Only a match updates matchIndex,
     * searchPattern and searchChapter. An invalid regex throws PatternSyntaxException to the
     * caller.
     */
    private boolean findMatch(String regex, Chapter m, int move) {
        if (m == null) {
            return false;
        }
        // Compiled on every call, so an invalid pattern throws here, before any state is touched.
        final Pattern p = Pattern.compile(regex);
        int count = m.getSentences().size();
        // Saved so that a failed scan leaves the two speakable strings as they were shown before.
        final String shownSentence = currentSentence;
        final String shownReplacement = currentReplacement;

        // Stops at either end of the chapter. Sentences without a match still overwrite the two
        // builders while scanning; currentSentence and currentReplacement are restored if none matches.
        for (int i = matchIndex + move; i >= 0 && i < count; i += move) {
            currentSentence = m.getSentenceText(i);
            Matcher mm = p.matcher(currentSentence);
            // Read on every sentence, so the preview always uses what is in the phonemes field
            // right now.
            String phonemes = ((EditText) findViewById(IdRes.phonemesEdit)).getText().toString();
            // Uses the phonemes text before the empty-case substitution below. With regex "Dr\."
            // and empty phonemes, "Dr. Smith" becomes " Smith", which is what gets spoken.
            currentReplacement = currentSentence.replaceAll(regex, phonemes);
            boolean matched = false;
            // Empty means the rule deletes the match. The preview then keeps the text and strikes
            // it through instead.
            boolean empty = TextUtil.isEmpty(phonemes);
            if (empty) {
                // keep the matched text so it can be shown struck through
                phonemes = "$0";
            }
            // Collects the output of appendReplacement, so its length shows where each replacement
            // ends.
            StringBuffer sb = new StringBuffer();
            String before = "";
            String after = "";
            Segment chapSentence = m.getSentence(i);
            // surrounding sentences are shown as context
            if (i > 0) {
                Segment prevSentence = m.getSentence(i - 1);
                // Runs from the previous sentence's start to this sentence's start, so the gap
                // between them is kept too.
                before = m.getText().substring(prevSentence.start, chapSentence.start);
            }
            if (i < m.getSentenceCount() - 1) {
                Segment nextSentence = m.getSentence(i + 1);
                // Runs from this sentence's end to the next sentence's end, which again keeps the
                // gap.
                after = m.getText().substring(chapSentence.end, nextSentence.end);
            }
            verbalisedText = new SpannableBuilder(before + currentSentence + after);
            String replaced = currentSentence.replaceAll(regex, phonemes);
            // Built from the same before and after context, so both previews line up apart from
            // the replaced sentence.
            replacedText = new SpannableBuilder(before + replaced + after);

            TwoColorSpan matchSpan;
            int shift = 0;
            // Both offsets equal the context length. Adding them turns sentence-relative matcher
            // positions into builder positions: with a 40-character before and a match at 5 to 9,
            // the span covers 45 to 49.
            int endOffset = before.length();
            int startOffset = endOffset;
            int sentenceLength = currentSentence.length();
            // Reset for each sentence, so a sentence without a match leaves 0 here.
            firstMatchOffset = 0;
            while (mm.find()) {
                int tx = getColor(ColorRes.matchForeground);
                int tb = getColor(ColorRes.matchBackground);
                matchSpan = new TwoColorSpan(tb, tx);
                // Priority 1 in the priority bits, which ranks these match spans apart from the
                // priority-2 sentence spans set on a match.
                verbalisedText.setSpan(matchSpan, mm.start() + startOffset,
                        mm.end() + endOffset,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE | (1 << Spanned.SPAN_PRIORITY_SHIFT));
                // Appends the text before the match plus the replacement, using the "$0" form when
                // the phonemes are empty.
                mm.appendReplacement(sb, phonemes);
                // Length difference that shifts replacedText positions: it extends this match's
                // span end and offsets the next match's start.
                int actualReplacementLength = sb.length() - mm.end();
                replacedText.setSpan(matchSpan, mm.start() + shift + startOffset,
                        mm.end() + actualReplacementLength + endOffset,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE | (1 << Spanned.SPAN_PRIORITY_SHIFT));
                int so = mm.start() + shift + startOffset;
                // Only for an empty replacement, where the kept "$0" text is what gets struck
                // through.
                if (empty) {
                    replacedText.setSpan(new StrikethroughSpan(),
                            so,
                            mm.end() + actualReplacementLength + endOffset,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                // Only the first match in the sentence sets the scroll targets.
                if (!matched) {
                    firstMatchOffset = mm.start() + startOffset;
                    firstReplacementOffset = mm.start() + shift + startOffset;
                }
                shift = actualReplacementLength;
                matched = true;
            }
            // Only a matching sentence commits index, pattern and chapter, so next and previous
            // continue from here with the same search.
            if (matched) {
                matchIndex = i;
                searchPattern = regex;
                searchChapter = m;
                int fx = getColor(ColorRes.sentenceForeground);
                int fb = getColor(ColorRes.sentenceBackground);
                matchSpan = new TwoColorSpan(fb, fx);
                // lower priority than the match spans so those are drawn on top
                int eventFlags = Spanned.SPAN_INCLUSIVE_EXCLUSIVE | (2 << Spanned.SPAN_PRIORITY_SHIFT);
                // Highlights the whole sentence under the match highlights. On the replaced side
                // the end is moved by the last shift.
                verbalisedText.setSpan(matchSpan, startOffset, sentenceLength + endOffset, eventFlags);
                replacedText.setSpan(matchSpan, startOffset, sentenceLength + endOffset + shift, eventFlags);
                mm.appendTail(sb);
                return true;
            }
        }
        // No sentence matched up to the chapter edge. The builders still hold the last scanned
        // sentence, but callers show them only after a success.
        currentSentence = shownSentence;
        currentReplacement = shownReplacement;
        return false;
    }

    /**
     * Brings the match area back to its start state. It also hides the replacements button and
     * clears the replacements, since those come from the current match.
     */
    private void clearMatches() {
        matchesShown = false;
        matchIndex = -1;
        ((TextView) findViewById(IdRes.matchesText)).setText("");
        findViewById(IdRes.matchesScroll).setVisibility(View.GONE);
        findViewById(IdRes.matchesPanel).setVisibility(View.GONE);
        ((Button) findViewById(IdRes.findMatchesButton)).setText(StringIds.show);
        ((Button) findViewById(IdRes.showReplacementsButton)).setVisibility(View.GONE);
        clearReplacements();
    }

    /**
     * Hides only the replacement preview and leaves matchIndex, so replaceMatches can rebuild it
     * for the same sentence.
     */
    private void clearReplacements() {
        replacementsShown = false;
        ((TextView) findViewById(IdRes.replacementsText)).setText("");
        findViewById(IdRes.replacementsScroll).setVisibility(View.GONE);
        findViewById(IdRes.replacementsPanel).setVisibility(View.GONE);
        ((Button) findViewById(IdRes.showReplacementsButton)).setText(StringIds.show);
    }

    /**
     * Called after a successful search or a replacement preview, so the keyboard does not cover
     * the results. It does nothing if the input service is unavailable.
     */
    private void hideKeyboard(IBinder wt) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(wt, 0);
        }
    }

    private void onFindClick(View v) {
        findAndShowMatches();
    }

    private void onReplaceClick(View v) {
        replaceMatches();
    }

    /**
     * Help-text toggle: hides the text and its hide control and shows the show icon. The last View
     * argument is not used.
     */
    private static void hideReplacementPanel(
            TextView replacementText,
            ImageView showReplacementPanel,
            View replacementPanel, View showReplacementEditPanel) {
        replacementText.setVisibility(View.GONE);
        showReplacementPanel.setVisibility(View.VISIBLE);
        replacementPanel.setVisibility(View.GONE);
    }

    /**
     * Reverse of hideReplacementPanel.
     */
    private static void showReplacementPanel(
            TextView replacementText,
            ImageView showReplacementPanel,
            final View replacementPanel,
            View v) {
        replacementText.setVisibility(View.VISIBLE);
        showReplacementPanel.setVisibility(View.GONE);
        replacementPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Speaks the unmodified matched sentence. That is null before any match, which verbaliseText
     * turns into a "nothing to speak" toast.
     */
    private void onVerbaliseCurrentClick(View v) {
        verbaliseText(currentSentence);
    }

    /**
     * Speaks the sentence with the rule applied, for comparison with the original.
     */
    private void onVerbaliseReplacedClick(View v) {
        verbaliseText(currentReplacement);
    }

    private void onPreviousClick(View v) {
        findPreviousMatch();
    }

    private void onNextClick(View v) {
        findNextMatch();
    }

    /**
     * Builds a rule from the unsaved, untrimmed field values and tests it in the first mode
     * (preferWord true). Nothing is saved.
     */
    private void onTestFirstClick(EditText pattern,
                                  EditText phonemes,
                                  SwitchCompat ipaSwitch,
                                  SwitchCompat regexSwitch,
                                  View tb) {
        String word = pattern.getText().toString();
        String pronunciation = phonemes.getText().toString();
        boolean isIpa = ipaSwitch.isChecked();
        boolean isRegex = regexSwitch.isChecked();
        Bookmark bookmark = new Bookmark(word, pronunciation, isIpa, isRegex);
        speakRule(bookmark, true);
    }

    /**
     * Same rule building as onTestFirstClick, but tests in the second mode (preferWord false).
     */
    private void onTestSecondClick(EditText pattern,
                                   EditText phonemes,
                                   SwitchCompat ipaSwitch,
                                   SwitchCompat regexSwitch,
                                   View tb) {
        String word = pattern.getText().toString();
        String pronunciation = phonemes.getText().toString();
        boolean isIpa = ipaSwitch.isChecked();
        boolean isRegex = regexSwitch.isChecked();
        Bookmark bookmark = new Bookmark(word, pronunciation, isIpa, isRegex);
        speakRule(bookmark, false);
    }

    private void onSaveButtonClick(View v) {
        saveAndFinish();
    }

    private void onCancelClick(View v) {
        finish();
    }

    /**
     * Match-area counterpart of hideReplacementPanel.
     */
    private static void hideMatchPanel(TextView matchText,
                                       ImageView showMatchPanel,
                                       View matchPanel,
                                       View v) {
        matchText.setVisibility(View.GONE);
        showMatchPanel.setVisibility(View.VISIBLE);
        matchPanel.setVisibility(View.GONE);
    }

    /**
     * Match-area counterpart of showReplacementPanel.
     */
    private static void showMatchPanel(TextView matchText,
                                       ImageView showMatchPanel,
                                       final View matchPanel,
                                       View v) {
        matchText.setVisibility(View.VISIBLE);
        showMatchPanel.setVisibility(View.GONE);
        matchPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Confirmed overwrite of an existing entry. It finishes the activity whether the save succeeds
     * or fails; after a failure, once the error dialog is dismissed.
     */
    private void saveAfterConfirm(Bookmark rule, Intent location, DialogInterface dialog, int which) {
        // Result code 2 is the same one saveAndFinish uses when editing an existing rule.
        try {
            verbaliser.savePronunciation(rule);
            setResult(2, location);
        } catch (Exception ex) {
            if (AppLog.isLoggable(TAG, android.util.Log.ERROR)) {
                AppLog.error(TAG, "Failed to save phonemes.", ex);
            }
            setResult(RESULT_CANCELED, location);
            DialogHelper.showDialog(this,
                    StringIds.errorTitle, StringIds.savePhonemesFailed, d -> finish());
            return;
        }
        finish();
    }

    /**
     * Cancelling the overwrite prompt leaves the activity open with the fields unchanged.
     */
    private static void onDialogCancel(DialogInterface dialog, int which) {
    }

    /**
     * Runs after a delay (see showMatchResults) so the text view has a layout to measure.
     */
    private void scrollToFirstMatch(ScrollView editParent,
                                    TextView editView) {
        scrollToOffset(editParent, editView, firstMatchOffset);
    }

    private void scrollToFirstReplacement(ScrollView editParent,
                                          TextView editView) {
        scrollToOffset(editParent, editView, firstReplacementOffset);
    }

    /**
     * Moves forward one sentence from the current match, in the same chapter, with the same
     * pattern.
     */
    private void findNextMatch() {
        // matchIndex -1 means no search has succeeded since the last clear, so searchPattern and
        // searchChapter cannot be relied on.
        if (matchIndex == -1 || !findMatch(searchPattern, searchChapter, 1)) {
            DialogHelper.showMessage(StringIds.noMoreMatches);
            return;
        }
        // The replacements are refreshed only if they are open, so they keep showing the same
        // sentence as the matches.
        showMatchResults();
        if (replacementsShown) {
            showReplacementResults();
        }
    }

    /**
     * Mirrors findNextMatch, moving backward.
     */
    private void findPreviousMatch() {
        if (matchIndex == -1 || !findMatch(searchPattern, searchChapter, -1)) {
            DialogHelper.showMessage(StringIds.noMoreMatches);
            return;
        }
        showMatchResults();
        if (replacementsShown) {
            showReplacementResults();
        }
    }

    /**
     * The find button toggles: a second click hides the results. Any exception is logged and
     * turned into a toast instead of crashing.
     */
    private void findAndShowMatches() {
        // Declared outside the try so the catch can tell a bad user regex from other failures.
        boolean isRegex = false;
        try {
            if (matchesShown) {
                clearMatches();
                return;
            }
            // Searches only the chapter at the book's saved scroll position.
            Sentence sentence = Sentence.parse(AppPrefs.getScrollPos(book.getBookDir(), book.getBookId()));
            Chapter chapter = book.getChapter(sentence.chapter);
            if (chapter == null) {
                DialogHelper.showToast(StringIds.searchFailed);
                return;
            }
            String text = chapter.getText().toString();
            // Label resource from the book, used to fill in the messages below.
            String title = getString(book.getNoteLabelRes());
            if (TextUtil.isBlank(text)) {
                DialogHelper.showDialog(this, StringIds.noTextTitle,
                        StringIds.noTextMessage, title, title);
                return;
            }
            EditText pattern = findViewById(IdRes.patternEdit);
            String patternText = pattern.getText().toString();
            if (TextUtil.isBlank(patternText)) {
                DialogHelper.showMessage(StringIds.emptyPattern);
                return;
            }
            isRegex = ((SwitchCompat) findViewById(IdRes.regexSwitch)).isChecked();
            // A non-regex pattern is quoted and made case-insensitive: "Dr." becomes
            // "(?i)\QDr.\E", which matches "dr." literally, with the dot not acting as a wildcard.
            String regex = isRegex ? patternText : "(?i)" + Pattern.quote(patternText);
            // When matchIndex is -1, as clearMatches leaves it, moving by 1 starts the scan at
            // sentence 0.
            if (findMatch(regex, chapter, 1)) {
                hideKeyboard(pattern.getWindowToken());
                showMatchResults();
            } else {
                DialogHelper.showMessage(StringIds.noMatches, title);
            }
        } catch (Exception ex) {
            if (AppLog.isLoggable(TAG, android.util.Log.ERROR)) {
                AppLog.error(TAG, "Error showing matches.", ex);
            }
            // Only in regex mode is a syntax error the user's input. A quoted pattern should
            // compile.
            if (isRegex && ex instanceof PatternSyntaxException) {
                DialogHelper.showToast(StringIds.invalidRegex);
            } else {
                DialogHelper.showToast(StringIds.searchFailed);
            }
        }
    }

    /**
     * Saves the rule from the current fields and finishes. Every failure path sets RESULT_CANCELED
     * and finishes after the error dialog.
     */
    private void saveAndFinish() {
        Intent location = new Intent();
        try {
            EditText pattern = findViewById(IdRes.patternEdit);
            // Trimmed here, unlike in the test buttons. This trimmed pattern is also returned to
            // the caller in the "phoneme" extra.
            String word = pattern.getText().toString().trim();
            location.putExtra("phoneme", word);
            EditText phonemes = findViewById(IdRes.phonemesEdit);
            String pronunciation = phonemes.getText().toString().trim();
            SwitchCompat ipaSwitch = findViewById(IdRes.ipaSwitch);
            boolean isIpa = ipaSwitch.isChecked();
            SwitchCompat regexSwitch = findViewById(IdRes.regexSwitch);
            boolean isRegex = regexSwitch.isChecked();
            Bookmark rule = new Bookmark(word, pronunciation, isIpa, isRegex);
            // A new rule whose pattern already exists needs confirmation first. saveAfterConfirm
            // then does the save and finish.
            if (creatingNew) {
                Bookmark defined = verbaliser.getPronunciation(word);
                if (defined != null) {
                    DialogHelper.showConfirmDialog(this,
                            StringIds.phonemeExistsTitle, StringIds.phonemeExistsMessage,
                            (d, w) -> saveAfterConfirm(rule, location, d, w),
                            (d, w) -> onDialogCancel(d, w));
                    return;
                } else {
                    verbaliser.savePronunciation(rule);
                    // Result code 3 marks a newly created rule, as against 2 for an edit or
                    // overwrite.
                    setResult(3, location);
                    finish();
                    return;
                }
            }
            // Editing path: the rule stored under the pattern the activity was opened with is
            // removed first, so a changed pattern replaces the old entry instead of adding a
            // second one.
            Bundle data = getIntent().getExtras();
            if (data != null) {
                String oldPattern = data.getString("phoneme");
                if (oldPattern != null) {
                    verbaliser.removePronunciation(oldPattern);
                }
            }
            verbaliser.savePronunciation(rule);
            setResult(2, location);
        } catch (Exception ex) {
            if (AppLog.isLoggable(TAG, android.util.Log.ERROR)) {
                AppLog.error(TAG, "Failed to save phonemes.", ex);
            }
            setResult(RESULT_CANCELED, location);
            DialogHelper.showDialog(this,
                    StringIds.errorTitle, StringIds.savePhonemesFailed, d -> finish());
            return;
        }
        finish();
    }

    /**
     * Scrolls so that the line holding offset rx sits about mid-view. With a line top of 900 and a
     * 400-pixel container, y is 700. A line top of 100 gives -100, which is clamped to 0.
     */
    private void scrollToOffset(ScrollView container,
                                TextView text,
                                int rx) {
        try {
            Layout layout = text.getLayout();
            // getLayout can be null before the view is laid out. The catch below only logs then,
            // and the view is left unscrolled.
            int line = layout.getLineForOffset(rx);
            int y = layout.getLineTop(line) - container.getMeasuredHeight() / 2;
            if (y < 0) {
                y = 0;
            }
            container.scrollTo(0, y);
        } catch (Exception ex) {
            if (AppLog.isLoggable(TAG, android.util.Log.ERROR)) {
                AppLog.error(TAG, "Failed to scroll the verbalised sentence into view.", ex);
            }
        }
    }

    /**
     * Shows the current match builders. It also sets the replacements button back to its "show"
     * label, because showing matches does not open replacements.
     */
    private void showMatchResults() {
        matchesShown = true;
        TextView matches = findViewById(IdRes.matchesText);
        matches.setText(verbalisedText);
        ScrollView sv = findViewById(IdRes.matchesScroll);
        sv.setVisibility(View.VISIBLE);
        // The 50 ms delay gives the text view time to lay out the new text before scrollToOffset
        // reads its layout.
        matches.postDelayed(() -> scrollToFirstMatch(sv, matches),
                50);
        findViewById(IdRes.matchesPanel).setVisibility(View.VISIBLE);
        ((Button) findViewById(IdRes.findMatchesButton)).setText(StringIds.hide);
        ((TextView) findViewById(IdRes.matchesHelpText)).setVisibility(View.GONE);
        findViewById(IdRes.matchesHelpHide).setVisibility(View.GONE);
        ((ImageView) findViewById(IdRes.matchesHelpShow)).setVisibility(View.VISIBLE);
        Button b = findViewById(IdRes.showReplacementsButton);
        b.setVisibility(View.VISIBLE);
        b.setText(StringIds.show);
    }

    /**
     * Replacement counterpart of showMatchResults, scrolling to firstReplacementOffset.
     */
    private void showReplacementResults() {
        replacementsShown = true;
        TextView matches = findViewById(IdRes.replacementsText);
        matches.setText(replacedText);
        ScrollView sv = findViewById(IdRes.replacementsScroll);
        sv.setVisibility(View.VISIBLE);
        matches.postDelayed(
                () -> scrollToFirstReplacement(sv, matches),
                50);
        findViewById(IdRes.replacementsPanel).setVisibility(View.VISIBLE);
        ((Button) findViewById(IdRes.showReplacementsButton)).setText(StringIds.hide);
        ((TextView) findViewById(IdRes.replacementsHelpText)).setVisibility(View.GONE);
        findViewById(IdRes.replacementsHelpHide).setVisibility(View.GONE);
        ((ImageView) findViewById(IdRes.replacementsHelpShow)).setVisibility(View.VISIBLE);
    }

    /**
     * preferWord is true for the first test button and false for the second. Regex entries cannot be tested
     * with the first, and IPA entries need an initialised engine for the second. A busy or
     * unplayable verbaliser blocks both.
     */
    private void speakRule(Bookmark rule, boolean preferWord) {
        // Playability is checked first, so the later calls never run on a null verbaliser.
        boolean playable = verbaliser != null && verbaliser.isPlayable();
        if (!playable) {
            DialogHelper.showDialog(this,
                    StringIds.errorTitle, StringIds.verbaliserNotReady);
            return;
        }
        if (verbaliser.isSpeaking()) {
            DialogHelper.showDialog(this,
                    StringIds.errorTitle, StringIds.verbaliserBusy);
            return;
        }
        // Only the second mode depends on the engine being initialised, and only for IPA rules.
        if (!preferWord && rule.isPhoneme() && !verbaliser.isEngineInitialized()) {
            DialogHelper.showDialog(this,
                    StringIds.errorTitle, StringIds.ipaNotSupported);
            return;
        }
        if (preferWord && rule.isRegex()) {
            DialogHelper.showDialog(this,
                    StringIds.errorTitle, StringIds.regexNotTestable);
            return;
        }
        verbaliser.speakPhoneme(rule, preferWord);
    }

    /**
     * Speaks sample text with the same readiness and busy checks as speakRule.
     */
    private void verbaliseText(String text) {
        boolean playable = verbaliser != null && verbaliser.isPlayable();
        if (!playable) {
            DialogHelper.showDialog(this,
                    StringIds.errorTitle, StringIds.verbaliserNotReady);
            return;
        }
        if (verbaliser.isSpeaking()) {
            DialogHelper.showDialog(this,
                    StringIds.errorTitle, StringIds.verbaliserBusy);
            return;
        }
        // Covers the case where no match has set the text yet.
        if (TextUtil.isEmpty(text)) {
            DialogHelper.showToast(StringIds.nothingToSpeak);
            return;
        }
        verbaliser.speakSampleText(text);
    }

    /**
     * Toggles the replacement preview. Moving by 0 rebuilds both builders for the current sentence
     * with the phonemes as they are now, since a phonemes edit only cleared the old preview.
     */
    public void replaceMatches() {
        try {
            if (replacementsShown) {
                clearReplacements();
                return;
            }
            // No current match, or no match with the current text: the preview stays hidden and no
            // message is shown.
            if (!findMatch(searchPattern, searchChapter, 0)) {
                return;
            }
            EditText repl = findViewById(IdRes.phonemesEdit);
            hideKeyboard(repl.getWindowToken());
            showReplacementResults();
        } catch (Exception ex) {
            if (AppLog.isLoggable(TAG, android.util.Log.ERROR)) {
                AppLog.error(TAG, "Error showing replacements.", ex);
            }
        }
    }

    /**
     * Fills the editor once the verbaliser is bound, since the rule and the book both come from
     * it.
     */
    @Override
    protected void onVerbaliserConnected() {
        if (verbaliser == null) {
            return;
        }
        Bundle data = getIntent().getExtras();
        String word = null;
        if (data != null) {
            word = data.getString("phoneme");
        }
        // A missing extra is treated as an empty pattern, so the lookup below gets a non-null key.
        if (word == null) {
            word = "";
        }
        Bookmark rule = verbaliser.getPronunciation(word);
        if (rule == null) {
            if (AppLog.isLoggable(TAG, android.util.Log.DEBUG)) {
                AppLog.debug(TAG, "No phoneme defined yet for "
                        + word + ", will create a new one.");
            }
            // No stored rule: the editor starts with the given pattern and an empty pronunciation,
            // marked as new for saveAndFinish.
            rule = new Bookmark(word, "");
            creatingNew = true;
        }
        try {
            ((EditText) findViewById(IdRes.patternEdit))
                    .setText(rule.getWord());
            ((EditText) findViewById(IdRes.phonemesEdit))
                    .setText(rule.getPronunciation());
            ((SwitchCompat) findViewById(IdRes.ipaSwitch))
                    .setChecked(rule.isPhoneme());
            ((SwitchCompat) findViewById(IdRes.regexSwitch))
                    .setChecked(rule.isRegex());
            // Without a book there is nothing to search, so the find button keeps the GONE state
            // set in onCreate.
            book = verbaliser.getBook();
            if (book == null) {
                return;
            }
            ((Button) findViewById(IdRes.findMatchesButton))
                    .setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            if (AppLog.isLoggable(TAG, android.util.Log.ERROR)) {
                AppLog.error(TAG, "Failed to update the view.", ex);
            }
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        // Wires up the views. The rule itself is loaded later, in onVerbaliserConnected.
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(1);
        setContentView(LayoutIds.activityEditPhoneme);
        // Must run after setContentView because it looks up views. It also sets matchIndex to -1
        // and hides the result panels.
        clearMatches();
        TextView edited = findViewById(IdRes.matchesText);
        // Both previews get the same break and hyphenation settings, so the original and replaced
        // texts wrap the same way.
        edited.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        edited.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        TextView verbalised = findViewById(IdRes.replacementsText);
        verbalised.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        verbalised.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);

        // setJustificationMode exists only from API level O, hence the version check next to the
        // preference.
        if (AppPrefs.isJustifyText() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            edited.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            verbalised.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }

        EditText pattern = findViewById(IdRes.patternEdit);
        // Any edit to the pattern goes through onPhonemeTextChanged, which clears the stale
        // results.
        pattern.addTextChangedListener(new TextChangeListener() {
            @Override
            public void onTextChanged() {
                EditPhonemeActivity.onPhonemeTextChanged(EditPhonemeActivity.this);
            }
        });
        // Both result buttons start hidden. onVerbaliserConnected shows the find button once a
        // book is known, and showMatchResults shows the replacements button.
        View tb = findViewById(IdRes.findMatchesButton);
        tb.setVisibility(View.GONE);
        tb.setOnClickListener(this::onFindClick);
        tb = findViewById(IdRes.showReplacementsButton);
        tb.setVisibility(View.GONE);
        tb.setOnClickListener(this::onReplaceClick);
        tb = findViewById(IdRes.previousMatchButton);
        tb.setOnClickListener(this::onPreviousClick);
        tb = findViewById(IdRes.nextMatchButton);
        tb.setOnClickListener(this::onNextClick);
        SwitchCompat ipaSwitch = findViewById(IdRes.ipaSwitch);
        tb = findViewById(IdRes.testFirstButton);
        EditText phonemes = findViewById(IdRes.phonemesEdit);
        // Phoneme edits clear only the replacement preview.
        phonemes.addTextChangedListener(new TextChangeListener() {
            @Override
            public void onTextChanged() {
                EditPhonemeActivity.onReplacementTextChanged(EditPhonemeActivity.this);
            }
        });
        SwitchCompat regexSwitch = findViewById(IdRes.regexSwitch);
        // This is the testFirstButton assigned earlier. Its listener is set here, after phonemes
        // and regexSwitch are looked up, because the lambda reads their current values on each
        // click.
        tb.setOnClickListener(
                v -> onTestFirstClick(pattern, phonemes, ipaSwitch, regexSwitch, v));
        tb = findViewById(IdRes.testSecondButton);
        tb.setOnClickListener(
                v -> onTestSecondClick(pattern, phonemes, ipaSwitch, regexSwitch, v));
        tb = findViewById(IdRes.saveButton);
        tb.setOnClickListener(this::onSaveButtonClick);
        tb = findViewById(IdRes.cancelButton);
        tb.setOnClickListener(this::onCancelClick);

        // Help texts start hidden, and their links are clickable. The hide and show controls swap
        // visibility through the static helpers.
        TextView matchText = findViewById(IdRes.matchesHelpText);
        matchText.setMovementMethod(LinkMovementMethod.getInstance());
        matchText.setVisibility(View.GONE);
        View matchPanel = findViewById(IdRes.matchesHelpHide);
        matchPanel.setVisibility(View.GONE);
        ImageView showMatchPanel = findViewById(IdRes.matchesHelpShow);
        matchPanel.setOnClickListener(
                v -> hideMatchPanel(matchText,
                        showMatchPanel, matchPanel, v));
        showMatchPanel.setOnClickListener(
                v -> showMatchPanel(matchText,
                        showMatchPanel, matchPanel, v));

        TextView replacementText = findViewById(IdRes.replacementsHelpText);
        replacementText.setMovementMethod(LinkMovementMethod.getInstance());
        replacementText.setVisibility(View.GONE);
        View replacementPanel = findViewById(IdRes.replacementsHelpHide);
        replacementPanel.setVisibility(View.GONE);
        ImageView showReplacementPanel = findViewById(IdRes.replacementsHelpShow);
        replacementPanel.setOnClickListener(
                v -> hideReplacementPanel(replacementText,
                        showReplacementPanel, replacementPanel, v));
        showReplacementPanel.setOnClickListener(
                v -> showReplacementPanel(replacementText,
                        showReplacementPanel, replacementPanel, v));

        // The two speak buttons read currentSentence and currentReplacement when clicked, so they
        // follow whatever findMatch last committed.
        findViewById(IdRes.speakOriginalButton).setOnClickListener(this::onVerbaliseCurrentClick);
        findViewById(IdRes.speakReplacedButton).setOnClickListener(this::onVerbaliseReplacedClick);
    }

}
