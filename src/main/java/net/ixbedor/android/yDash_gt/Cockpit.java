/*
 * Draws a vehicle dashboard on an ImageView: a rotating tachometer needle, speed, trip and total
 * odometer readouts, warning lamps, temperature and fuel gauges, a gear indicator, a Bluetooth
 * link lamp, and a debug page of raw inputs. onLayout decodes the drawable resources, scales them
 * against the view size through the divisors set in setRatios, bakes the static frame and every
 * "off" lamp into frameBmp, and stores pixel positions in static fields. Setters called by other
 * classes then update the shared strings, flags and needle matrix and invalidate, and onDraw
 * paints frameBmp with the live elements on top. onTouchEvent routes taps to the Bluetooth toggle,
 * the trip reset and calibration dialogs, or the settings page, while a 500 ms blinker and a 100
 * ms timer drive blinking and the link colour. setSerialCommReference and setMainReference must
 * run before drawing, touching or the first blinker tick, since those paths use port and main
 * without a null check.
 */
package net.ixbedor.android.yDash_gt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Cockpit extends ImageView {
    static int fuelMode;

    /**
     * Origin offset added to most computed x and y positions; nothing in this class assigns it, so
     * it stays at the static default unless other code sets it.
     */
    private static int frameX;
    private static int frameY;
    /**
     * Width and height of the view, stored by onLayout; frameWidth is also the right edge of the
     * dialog rectangles drawn in onDraw.
     */
    private static int frameWidth;
    private static int frameHeight;
    /**
     * Full-scale rpm of the tachometer: setRpmValue clamps to it and maps it to the needle angle,
     * and onLayout uses it to pick the left gauge face (8000, 10000, 12000 and 16000 have their
     * own images, any other value uses the 14 variant).
     */
    public  static int maxRpm;
    /**
     * Layout divisors: each heightTo value divides the view height, and each widthTo value divides
     * the width, to give a pixel position or size; for example a height of 480 with
     * heightToLightSize 7 gives lamps 68 px square.
     */
    private static float heightToLightSize;
    private static float heightToNeutralX;
    private static float heightToNeutralY;
    private static float heightToOilY;
    private static float heightToTurnY;
    private static float heightToLinkX;
    private static float heightToLinkY;
    private static float heightToHiBeamY;
    private static float heightToShiftlightX;
    private static float heightToShiftlightY;
    private static float heightToShiftlightSize;
    private static float heightToTempX;
    private static float heightToTempY;
    private static float heightToTempSize;
    private static float heightToTempLevelX;
    private static float heightToTempLevelY;
    private static float heightToTempLevelSize;
    private static float heightToFuelX;
    private static float heightToFuelY;
    private static float heightToFuelSize;
    /**
     * Needle angles in degrees: startAngle is the angle at 0 rpm, and maxAngle is the upper clamp
     * applied by setCurrentAngle.
     */
    private static int startAngle;
    private static int maxAngle;
    private static float heightToNeedleX;
    private static float heightToNeedleY;
    private static float heightToNeedleHeight;
    private static float heightToLabel1Y;
    private static float heightToLabel1Size;
    private static float heightToText1Y;
    private static float centerWidthToText1Size;
    private static float heightToText1MaxSize;
    private static float heightToLabel2Size;
    private static float heightToLabel2X;
    private static float heightToText2Y;
    private static float heightToText2Size;
    private static float heightToText3X;
    private static float heightToText3Y;
    private static float heightToText3Size;
    private static float heightToGearIndicatorX;
    private static float heightToGearIndicatorY;
    private static float heightToGearIndicatorSize;
    private static float heightToGearIndicatorRecordX;
    private static float heightToGearIndicatorRecordY;
    private static float heightToGearIndicatorRecordSize;
    private static float heightToSemiautoTempDialogX;
    private static float heightToSemiautoTempDialogY;
    private static float heightToSemiautoTempCalibTextSize;
    private static float heightToDisplayAreaY;
    private static float heightToDisplayAreaHeight;
    private static float heightToSettingsButtonAreaX;
    private static float heightToSettingsButtonAreaY;
    private static float heightToSettingsButtonAreaSize;
    private static float widthToEditX;
    private static float widthToEditY;
    private static float widthToEditWidth;
    private static float widthToEditHeight;
    private static float widthTobluetoothX;
    private static float widthTobluetoothY;
    private static float widthTobluetoothSize;
    private static float heightToDebugTextStartY;
    private static float heightToDebugTextStartX;
    private static float heightToSquareSize;
    private static float heightToDebugTextSize;
    private static float heightToDebugTextLineHeight;

    /**
     * Pixel metrics for the debug page, derived from the view height in onLayout.
     */
    private static int debugTextStartX;
    private static int debugTextStartY;
    private static int debugSquareSize;
    private static int debugTextSize;
    private static int debugTextLineHeight;

    /**
     * Speed shown in the large readout, converted to mph when the port is not metric;
     * speedForGears keeps the raw value passed in and is the divisor for gear ratios.
     */
    private static int speed;
    private static int speedForGears;
    /**
     * Value of speed at the end of the previous setSpeed call, compared against the new value to
     * skip redraws and gear lookups.
     */
    private static int previousSpeed;
    private static int settingsButtonAreaX;
    private static int settingsButtonAreaY;
    private static int settingsButtonAreaSize;
    private static int editButtonX;
    private static int editButtonY;
    private static int editButtonWidth;
    private static int editButtonHeight;
    private static int bluetoothX;
    private static int bluetoothY;
    private static int bluetoothSize;
    private static int lightSize;
    private static int neutralX;
    private static int neutralY;
    private static int oilX;
    private static int oilY;
    private static int turnX;
    private static int turnY;
    private static int linkX;
    private static int linkY;
    private static int hibeamX;
    private static int hibeamY;
    private static int shiftlightX;
    private static int shiftlightY;
    private static int shiftlightSize;
    private static int label1X;
    private static int label1Y;
    private static int label2X;
    private static int label2Y;
    private static int text1X;
    private static int text1Y;
    private static int text2X;
    private static int text2Y;
    private static int text3X;
    private static int text3Y;
    private static int tempX;
    private static int tempY;
    private static int fuelX;
    private static int fuelY;
    private static int tempLevelX;
    private static int tempLevelY;
    private static int tempLevelSize;
    private static int needleX;
    private static int needleY;
    private static int gaugeDiameter;
    private static int scaleX;
    private static int scaleY;
    private static int scaleWidth;
    private static int scaleHeight;
    private static int lightStatus;
    /**
     * Five-sample window that setRpmValue shifts and averages; being static, it is shared by every
     * Cockpit instance.
     */
    private static final double[] averageRpm = new double[5];
    /**
     * Raw sensor readings kept only for the debug page.
     */
    private static int rawWhiteChannelValue;
    private static int rawTemperature;
    private static int temperatureLevel;
    static int gearDialogColor = 0x8062FF74;
    static int semiautoTempCalibDialogColor = 0xFF62FF74;
    private static int displayAreaX;
    private static int displayAreaY;
    private static int displayAreaWidth;
    private static int displayAreaHeight;
    private static Typeface digitalFont;
    private static Typeface hemiFont;
    /**
     * Placeholder text sizes used by the paints built in initView; onLayout overwrites each one
     * with a size derived from the view height.
     */
    private static int text1Size = 20;
    private static int text2Size = 20;
    private static int text3Size = 20;
    private static int label1Size = 20;
    private static int label2Size = 20;
    private static int gearIndicatorSize = 20;
    private static int semiautoTempCalibTextSize = 20;
    private static int rpm;
    private static float currentAngle;
    /**
     * Text drawn by the gear indicator; computeGear returns it unchanged when no ratio band
     * matches, so the last known gear stays on screen.
     */
    private static String gearIndicatorString = "N";
    static int displayColor = 0xFF171717;
    static int displayColorRed = Color.RED;
    static int yellowBluetooth = 0xFFFFC80D;
    static int greenBluetooth = 0xFF00FF0D;
    static int redBluetooth = Color.RED;
    /**
     * Last temperature step (a multiple of ten) for which a gauge bitmap was loaded; it starts at
     * 20, so a first reading that rounds to 20 keeps the temp0 bitmap decoded in onLayout.
     */
    private static int prevTempLevel = 20;
    /**
     * Readouts are padded with leading spaces to a fixed width so the digits stay right-aligned in
     * the monospaced digital font.
     */
    private static String text1String = "  0";
    private static String text2String = "  0.0";
    private static String text3String = "     0";
    private String label1 = "km/h";
    private String tripLabel = "trip";
    private String label2 = tripLabel;
    /**
     * Localised dialog strings are read once, when the view is constructed, through getResources.
     */
    private String PRESS_TO_START = getResources().getString(R.string.press_to_start);
    private String GEAR_RECORDING = getResources().getString(R.string.gear_calibration);
    private String OR_WAIT = getResources().getString(R.string.or_wait);
    private String RECORDING = getResources().getString(R.string.recording);
    private String GEAR = getResources().getString(R.string.gear);
    private String PRESS_WHEN_TEMP_IS = getResources().getString(R.string.pressWhenTempIs);
    private static int gearIndicatorSizeRecord = 20;
    private static int gearIndicatorX;
    private static int gearIndicatorY;
    private static int gearIndicatorSizeRecordX;
    private static int gearIndicatorSizeRecordY;
    private static int semiautoTempDialogX;
    private static int semiautoTempDialogY;
    /**
     * Counts consecutive computeGear calls that found no matching ratio band; a match resets it to
     * zero.
     */
    private static int offLimitsMonitor;
    /**
     * One of BLUETOOTH_OFF, CONNECTION_PENDING or BLUETOOTH_ON; the flash timer reads it on every
     * tick to choose the link lamp bitmap.
     */
    private static int bluetoothState;

    /**
     * Created once, in setBluetoothState after the first layout, and never recreated while it
     * exists.
     */
    Timer flashTimer;
    TimerTask mTt1;
    /**
     * Local switch that enables the fuel debug log in setFuelLevel.
     */
    boolean D = false;
    /**
     * Created on the constructing thread, which is the UI thread for an inflated view; the timer
     * task posts to it so that bitmap changes and invalidate run there.
     */
    Handler flashHandler = new Handler();

    Context Ccontext;
    
    boolean showGear;

    static boolean showHidden;

    /**
     * Reused by onDraw to print the current time in the fuel bar slot when no fuel bar is shown.
     */
    Time now;

    NumberFormat twoDigitsFormat = new DecimalFormat("#00.00", new DecimalFormatSymbols(Locale.US));
    NumberFormat oneDigitFormat = new DecimalFormat("#0.0", new DecimalFormatSymbols(Locale.US));
    int testmap = 0;
    /**
     * Set at the end of onLayout; until then setBluetoothState only stores the state, because the
     * link bitmaps do not exist yet.
     */
    boolean layoutComplete = false;

    /**
     * Full-size composite of the gauge frame and all lamps in their "off" state, rebuilt on every
     * layout and drawn first in onDraw.
     */
    Bitmap frameBmp;
    Bitmap batteryBmp;
    Bitmap scale;
    Bitmap needleBmp;
    /**
     * Fraction of the needle bitmap's height, measured from its top, at which the rotation pivot
     * lies.
     */
    private float needleHgtToPinY;
    Matrix needleMatrix;
    Bitmap tempBmp;
    Bitmap fuelBmp;
    Bitmap tempLevelBmp;
    Bitmap fuelLevelBarBmp;
    Bitmap shiftlightBmp;
    Bitmap neutralBmp;
    Bitmap oilBmp;
    Bitmap turnBmp;
    Bitmap hibeamBmp;
    Bitmap linkBmp;
    Bitmap linkRedBmp;
    Bitmap linkYellowBmp;
    Bitmap linkGreenBmp;
    /**
     * Last digital input byte passed to setDigibyte.
     */
    int digiByte;
    NinePatchDrawable stretchBackground;
    Rect displayArea;
    Rect rpmArea;//bounding box of tachometer values, for invalidation purposes
    Rect gearCalibrationDialog;
    Rect settingsButtonArea;
    Rect bluetoothTouchArea;
    Paint debugBackgroundPaint;
    Paint bluetoothButtonPaint;
    Paint gearDialogPaint;
    Paint semiautoTempCalibDialogPaint;
    Paint semiautoTempCalibTextPaint;
    Paint testPaint;
    Paint debugTextPaint;
    Paint debugRedPaint;
    Paint debugBluePaint;
    Paint debugGreenPaint;
    Paint debugGrayPaint;
    Paint debugBrownPaint;
    Paint debugOrangePaint;
    Paint debugPinkPaint;
    Paint text1Paint;
    Paint text2Paint;
    Paint text2PaintRed;
    Paint text3Paint;
    Paint label1Paint;
    Paint label2Paint;
    Paint gearIndicatorPaint;
    Paint gearIndicatorRecordPaint;
    static boolean showElements;
    /**
     * Latest results of the moving averages, kept as fields so they can be read after the call.
     */
    int averagedTempValue;
    int averagedFuelValue;
    /**
     * Bounds of the fuel bar slot, right of the fuel icon; onDraw also prints the clock or "FUEL"
     * at its bottom edge.
     */
    int fuelLevelX;
    int fuelLevelY;
    int fuelLevelHeight;
    int fuelLevelWidth;

    /**
     * Fills the static layout divisors and the gauge constants, and resets maxRpm to 12000;
     * initView calls it before setRpmValue, because the angle mapping reads maxRpm, startAngle and
     * maxAngle.
     */
    private void setRatios() {
        heightToLightSize = 7f;
        heightToNeutralX = 1.18f;
        heightToNeutralY = 1.21f;
        heightToOilY = 1.21f;
        heightToTurnY = 1.21f;
        heightToLinkX = 28f;
        heightToLinkY = 1.21f;
        heightToHiBeamY = 1.21f;
        // Negative divisors give negative offsets, so the shift light starts above and to the left
        // of the view origin; a height of 480 places it at (-18, -16).
        heightToShiftlightX = -26f;
        heightToShiftlightY = -30f;
        heightToShiftlightSize = 3.05f;
        heightToTempX = 1.46f;
        heightToTempY = 2.3f;
        heightToTempSize = 9f;
        heightToTempLevelX = 1.25f;
        heightToTempLevelY = 4.05f;
        heightToTempLevelSize = 1.98f;
        heightToFuelX = 1f;
        heightToFuelY = 1.53f;
        heightToFuelSize = 12f;
        // The needle sweeps from -33 to 206 degrees; see map and setCurrentAngle for how rpm
        // becomes an angle.
        startAngle = -33;
        maxAngle = 206;
        maxRpm = 12000;
        heightToNeedleX = 2.25f;
        heightToNeedleY = 2.6f;
        heightToNeedleHeight = 1.8f;
        needleHgtToPinY = 0.21f;
        heightToLabel1Y = 5.5f;
        heightToLabel1Size = 24f;
        heightToText1Y = 1.8f;
        centerWidthToText1Size = 1.4f;//text 1 size is the center frame width divided by this factor
        heightToText1MaxSize = 2f;
        heightToLabel2Size = 20f;
        heightToLabel2X = 1.33f;
        heightToText2Y = 1.56f;
        heightToText2Size = 11f;
        heightToText3X = 2.25f;
        heightToText3Y = 1.28f;
        heightToText3Size = 14f;
        heightToGearIndicatorX = 5.15f;
        heightToGearIndicatorY = 1.68f;
        heightToGearIndicatorSize = 3f;
        heightToGearIndicatorRecordX = 1.5f;
        heightToGearIndicatorRecordY = 3f;
        heightToGearIndicatorRecordSize = 15f;
        heightToSemiautoTempDialogX = 1.8f;
        heightToSemiautoTempDialogY = 3f;
        heightToSemiautoTempCalibTextSize = 15f;
        heightToDisplayAreaY = 4.5f;
        heightToDisplayAreaHeight = 2.3f;
        heightToSettingsButtonAreaX = 1.3f;
        heightToSettingsButtonAreaY = 80f;
        heightToSettingsButtonAreaSize = 4.5f;
        widthToEditX = 1.7f;
        widthToEditY = 1.78f;
        widthToEditWidth = 3f;
        widthToEditHeight = 15f;
        widthTobluetoothX = 17.4f;
        widthTobluetoothY = 19f;
        widthTobluetoothSize = 13f;
        heightToDebugTextStartY = 1f;
        heightToDebugTextStartX = 20f;
        heightToSquareSize = 28f;
        heightToDebugTextSize = 24f;
        heightToDebugTextLineHeight = 24f;
    }

    /**
     * Inflation constructor; initView runs here, before port and main are set, so the paths it
     * takes must not dereference them.
     */
    public Cockpit(Context context, AttributeSet attrs) {
        super(context, attrs);
        Ccontext = context;
        initView();
    }
    /**
     * Serial link object that supplies settings, calibration state, ratio tables and connection
     * status; most drawing and touch code reads it without a null check.
     */
    SerialCommunicationAndroid port;



    /**
     * Must be called soon after construction, because the blinker posted in initView reads port
     * after 500 ms.
     */
    public void setSerialCommReference(SerialCommunicationAndroid a_port){
        port=a_port;
    }
    /**
     * main is used for the long-press vibration, toasts, the settings page, the status bar and
     * stopping the GPS speedometer.
     */
    public void setMainReference(MainActivity a_main){
        main=a_main;
    }
    boolean highContrast = false;

    /**
     * Volatile because the setter may run on a different thread from onDraw, which reads it to
     * show the shift light.
     */
    volatile boolean rpmAlert = false;
    
    /**
     * Draws either the dashboard or, when port.signalsDebug is set, a black debug page; bitmaps
     * are null-checked because onLayout replaces them on each layout pass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!port.signalsDebug){
            if (frameBmp != null) {//if bitmaps still renewing in onLayout then don't draw them.
                canvas.drawBitmap(frameBmp, frameX, frameY, null);
            }

            // In normal mode the speed, trip and labels are drawn; during gear calibration a
            // dialog replaces them.
            if(!gearsCalibrationMode){
                canvas.drawText(text1String, text1X, text1Y, text1Paint);
                canvas.drawText(label1, label1X, label1Y, label1Paint);
                canvas.drawText(text2String, text2X, text2Y, text2Paint);
                canvas.drawText(label2, label2X, label2Y, label2Paint);
                // When fuel mode is below 2 (no bar), the empty bar slot shows the current time as
                // HH:MM, refreshed on every redraw, so at least by the 500 ms blinker.
                if(port.fuelMode<2){
                    now.setToNow();
                    canvas.drawText(now.format("%H:%M").toString(), fuelLevelX, fuelLevelY + fuelLevelHeight, text2Paint);
                }
            }
            else {
                // Before recording starts, the four-line prompt box (one text height above the
                // first baseline to three below) is drawn only while flashGear is false, so it
                // blinks with the blinker.
                if(!recordingGear){
                    if(!flashGear){
                        canvas.drawRect(gearIndicatorSizeRecordX, gearIndicatorSizeRecordY - gearIndicatorRecordPaint.getTextSize(), frameWidth, gearIndicatorSizeRecordY + gearIndicatorRecordPaint.getTextSize() * 3, gearDialogPaint);
                        canvas.drawText(PRESS_TO_START, gearIndicatorSizeRecordX, gearIndicatorSizeRecordY, gearIndicatorRecordPaint);
                        canvas.drawText(GEAR_RECORDING, gearIndicatorSizeRecordX, gearIndicatorSizeRecordY + gearIndicatorRecordPaint.getTextSize(), gearIndicatorRecordPaint);
                        canvas.drawText(OR_WAIT, gearIndicatorSizeRecordX, gearIndicatorSizeRecordY + gearIndicatorRecordPaint.getTextSize() * 2, gearIndicatorRecordPaint);
                    }
                }
                else {
                    // While a gear is being recorded, a shorter box stays on screen steadily with
                    // the recording message.
                    canvas.drawRect(gearIndicatorSizeRecordX, gearIndicatorSizeRecordY - gearIndicatorRecordPaint.getTextSize(), frameWidth, gearIndicatorSizeRecordY + gearIndicatorRecordPaint.getTextSize() * 2, gearDialogPaint);
                    canvas.drawText(RECORDING, gearIndicatorSizeRecordX, gearIndicatorSizeRecordY, gearIndicatorRecordPaint);
                    canvas.drawText(GEAR, gearIndicatorSizeRecordX, gearIndicatorSizeRecordY + gearIndicatorRecordPaint.getTextSize(), gearIndicatorRecordPaint);
                }
            }

            canvas.drawText(text3String, text3X, text3Y, text3Paint);

            //gearchange indicator
            if(showGear){
                // The neutral lamp overrides the computed gear with "N", except in screenshot
                // mode, where the preset gear is shown.
                if(!gearsCalibrationMode)
                {
                    if(neutralEnabled && !screenShotMode) canvas.drawText("N", gearIndicatorX, gearIndicatorY, gearIndicatorPaint);
                    else canvas.drawText(gearIndicatorString, gearIndicatorX, gearIndicatorY, gearIndicatorPaint);
                }
                else {
                    // During calibration the gear number being recorded blinks in step with
                    // flashGear.
                    if(!flashGear) canvas.drawText(gearIndicatorString, gearIndicatorX, gearIndicatorY, gearIndicatorPaint);
                }
            }

            // Semi-automatic temperature calibration prompt: it shows the threshold at the current
            // iterator index, from the Celsius table when tempUnit is 0 and from the Fahrenheit
            // table otherwise, followed by a degree sign.
            if(port.tempIsCalibratingSemiAuto && !gearsCalibrationMode){
                canvas.drawRect(semiautoTempDialogX, semiautoTempDialogY - semiautoTempCalibTextPaint.getTextSize(), frameWidth, semiautoTempDialogY + semiautoTempCalibTextPaint.getTextSize() * 2, semiautoTempCalibDialogPaint);
                canvas.drawText(PRESS_WHEN_TEMP_IS, semiautoTempDialogX, semiautoTempDialogY, semiautoTempCalibTextPaint);
                if(port.tempUnit == 0) canvas.drawText(Integer.toString(port.temperatureThresholds[port.temperatureThresholdIterator]) + (char) 0x00B0, semiautoTempDialogX, semiautoTempDialogY + semiautoTempCalibTextPaint.getTextSize(), semiautoTempCalibTextPaint);
                else canvas.drawText(Integer.toString(port.temperatureThresholdsFahrenheit[port.temperatureThresholdIterator]) + (char) 0x00B0, semiautoTempDialogX, semiautoTempDialogY + semiautoTempCalibTextPaint.getTextSize(), semiautoTempCalibTextPaint);
            }

            // "On" lamp bitmaps are drawn over the "off" images already baked into frameBmp, so a
            // lamp that is not enabled shows its off state.
            if(oilBmp != null && oilEnabled)canvas.drawBitmap(oilBmp, oilX, oilY, null);
            if(neutralBmp != null && neutralEnabled)canvas.drawBitmap(neutralBmp, neutralX, neutralY, null);
            if(turnBmp != null && turnEnabled)canvas.drawBitmap(turnBmp, turnX, turnY, null);
            // linkBmp is set by the flash timer and is null during the dark half of the pending
            // flash, which leaves the baked "off" link lamp visible.
            if(linkBmp != null)canvas.drawBitmap(linkBmp, linkX, linkY, null);
            if(hibeamBmp != null && highbeamEnabled)canvas.drawBitmap(hibeamBmp, hibeamX, hibeamY, null);
            // needleMatrix already holds both the rotation about the pivot and the translation to
            // needleX, needleY.
            if(needleBmp != null)canvas.drawBitmap(needleBmp, needleMatrix, null);
            // The temperature bar is hidden while either calibration is running; tempCalibrating
            // toggles every blinker tick during auto calibration or high temperature, so the bar
            // blinks then.
            if(tempLevelBmp != null && !tempCalibrating && !port.tempIsCalibratingSemiAuto)canvas.drawBitmap(tempLevelBmp, tempLevelX, tempLevelY, null);
            if(shiftlightBmp != null && rpmAlert)canvas.drawBitmap(shiftlightBmp, shiftlightX, shiftlightY, null);
            // The fuel icon shows in bar mode, and in light mode when fuelLightOn is set.
            if(port.fuelMode == 2 || fuelLightOn)canvas.drawBitmap(fuelBmp, fuelX, fuelY, null);
            // In bar mode, a normal level draws the bar bitmap; at low fuel the bar is replaced by
            // "FUEL" text that blinks through blinkFuel; and while fuel calibration runs, the
            // toggling fuelCalibrating hides the whole bar every other tick.
            if(port.fuelMode == 2 && fuelLevelBarBmp != null  && !fuelCalibrating){
                if(!lowFuel){
                    canvas.drawBitmap(fuelLevelBarBmp, fuelLevelX, fuelLevelY, null);
                }
                else if(!blinkFuel){
                    canvas.drawText("FUEL", fuelLevelX, fuelLevelY + fuelLevelHeight, text2Paint);
                }
            }
        }
        else{
            // Debug page rows stack upward from the bottom edge in steps of one line height:
            // heading, a row of seven input squares spaced two square widths apart, packet rate,
            // corrupted packets, fuel raw value with its calibration range, and raw temperature on
            // the bottom line.
            canvas.drawRect(0, 0, getWidth(), getHeight(), debugBackgroundPaint);
            canvas.drawText("DIGITAL INPUTS", debugTextStartX, getHeight() - debugTextLineHeight * 5, debugTextPaint);
            canvas.drawRect(debugTextStartX, getHeight() - debugTextLineHeight * 4 - debugSquareSize, debugTextStartX + debugSquareSize, getHeight() - debugTextLineHeight * 4, debugRedPaint);
            canvas.drawRect(debugTextStartX + debugSquareSize * 2, getHeight() - debugTextLineHeight * 4 - debugSquareSize, debugTextStartX + debugSquareSize * 3, getHeight() - debugTextLineHeight * 4, debugBluePaint);
            canvas.drawRect(debugTextStartX + debugSquareSize * 4, getHeight() - debugTextLineHeight * 4 - debugSquareSize, debugTextStartX + debugSquareSize * 5, getHeight() - debugTextLineHeight * 4, debugGreenPaint);
            canvas.drawRect(debugTextStartX + debugSquareSize * 6, getHeight() - debugTextLineHeight * 4 - debugSquareSize, debugTextStartX + debugSquareSize * 7, getHeight() - debugTextLineHeight * 4, debugGrayPaint);
            canvas.drawRect(debugTextStartX + debugSquareSize * 8, getHeight() - debugTextLineHeight * 4 - debugSquareSize, debugTextStartX + debugSquareSize * 9, getHeight() - debugTextLineHeight * 4, debugBrownPaint);
            canvas.drawRect(debugTextStartX + debugSquareSize * 10, getHeight() - debugTextLineHeight * 4 - debugSquareSize, debugTextStartX + debugSquareSize * 11, getHeight() - debugTextLineHeight * 4, debugPinkPaint);
            canvas.drawRect(debugTextStartX + debugSquareSize *12, getHeight() - debugTextLineHeight * 4 - debugSquareSize, debugTextStartX + debugSquareSize * 13, getHeight() - debugTextLineHeight * 4, debugOrangePaint);
            canvas.drawText("FRAMES PER SECONDS    = " + Integer.toString(port.prevPacketsPerSecond), debugTextStartX, getHeight() - debugTextLineHeight * 3, debugTextPaint);
            canvas.drawText("CORRUPTED DATA FRAMES = " + Integer.toString(port.badPackets), debugTextStartX, getHeight() - debugTextLineHeight * 2, debugTextPaint);
            canvas.drawText("FUEL RAW VALUE        = " + Integer.toString(rawWhiteChannelValue)+ " min = " + port.fuelMappedAtMin + " max = " + port.fuelMappedAtMax, debugTextStartX, getHeight() - debugTextLineHeight, debugTextPaint);
            canvas.drawText("TEMPERATURE RAW VALUE (0 - 1023)= " + Integer.toString(rawTemperature), debugTextStartX, getHeight(), debugTextPaint);

        }
    }

    /**
     * Builds every Paint with placeholder sizes (onLayout sets the real ones), loads the ratios,
     * and pushes initial values through the normal setters so the readouts and needle start from
     * zero.
     */
    public void initView() {
        // Starts the self-rescheduling blink loop; its first run is 500 ms after construction.
        blinkerHandler.postDelayed(blinker, 500);
        setBackgroundColor(displayColor);
        currentAngle = startAngle;
        Bitmap needleBmpTemp = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.pointer);
        // Empty placeholders so early invalidate calls have a rectangle; onLayout replaces both
        // with real bounds.
        displayArea = new Rect();
        rpmArea = new Rect();

        needleBmp = needleBmpTemp;
        needleBmpTemp.recycle();
        text1Paint = new Paint();
        text1Paint.setTextSize(text1Size);
        text1Paint.setColor(displayColor);
        text1Paint.setTypeface(getDigitalTypeface());
        label1Paint = new Paint();
        label1Paint.setTextSize(label1Size);
        label1Paint.setColor(displayColor);
        label1Paint.setTypeface(getLabelTypeface());
        text2Paint = new Paint();
        text2Paint.setTextSize(text2Size);
        text2Paint.setColor(displayColor);
        text2Paint.setTypeface(getDigitalTypeface());
        text3Paint = new Paint();
        text3Paint.setTextSize(text3Size);
        text3Paint.setColor(displayColor);
        text3Paint.setTypeface(getDigitalTypeface());
        text2PaintRed = new Paint();
        text2PaintRed.setTextSize(text2Size);
        text2PaintRed.setColor(displayColorRed);
        text2PaintRed.setTypeface(getDigitalTypeface());
        label2Paint = new Paint();
        label2Paint.setTextSize(label2Size);
        label2Paint.setColor(displayColor);
        label2Paint.setTypeface(getLabelTypeface());
        bluetoothButtonPaint = new Paint();
        bluetoothButtonPaint.setColor(redBluetooth);
        gearIndicatorPaint = new Paint();
        gearIndicatorPaint.setTextSize(gearIndicatorSize);
        gearIndicatorPaint.setColor(displayColor);
        gearIndicatorPaint.setTypeface(getDigitalTypeface());
        gearIndicatorRecordPaint = new Paint();
        gearIndicatorRecordPaint.setTextSize(gearIndicatorSizeRecord);
        gearIndicatorRecordPaint.setColor(displayColor);
        gearIndicatorRecordPaint.setTypeface(getLabelTypeface());
        gearDialogPaint = new Paint();
        gearDialogPaint.setColor(gearDialogColor);
        semiautoTempCalibDialogPaint = new Paint();
        semiautoTempCalibDialogPaint.setColor(semiautoTempCalibDialogColor);
        semiautoTempCalibTextPaint = new Paint();
        semiautoTempCalibTextPaint.setTextSize(semiautoTempCalibTextSize);
        semiautoTempCalibTextPaint.setColor(displayColor);
        semiautoTempCalibTextPaint.setTypeface(getLabelTypeface());
        debugBackgroundPaint = new Paint();
        debugBackgroundPaint.setColor(Color.BLACK);
        debugTextPaint = new Paint();
        debugTextPaint.setTextSize(debugTextSize);
        debugTextPaint.setColor(Color.YELLOW);
        debugRedPaint = new Paint();
        debugRedPaint.setColor(Color.RED);
        debugBluePaint = new Paint();
        debugBluePaint.setColor(Color.BLUE);
        debugGreenPaint = new Paint();
        debugGreenPaint.setColor(Color.GREEN);
        debugGrayPaint = new Paint();
        debugGrayPaint.setColor(Color.GRAY);
        debugBrownPaint = new Paint();
        debugBrownPaint.setColor(Color.rgb(179, 89, 0));
        debugOrangePaint = new Paint();
        debugOrangePaint.setColor(Color.rgb(255, 173, 51));
        debugPinkPaint = new Paint();
        debugPinkPaint.setColor(Color.rgb(255, 179, 230));
        testPaint = new Paint();
        testPaint.setColor(displayColor);
        setRatios();
        now = new Time();
        setSpeed(0, 0);
        setRpmValue(0, false);
        // maxRpm already equals itself here, so the change branch of setMaxRpm, with its relayout,
        // does not run.
        setMaxRpm(maxRpm);
        // layoutComplete is still false at this point, so this only stores the state; the flash
        // timer is started by the same call at the end of onLayout.
        setBluetoothState(BLUETOOTH_OFF);
        setGear("-");
        invalidate();
    }
    /**
     * Rotates the needle bitmap about the point at half its width and needleHgtToPinY of its
     * height, then moves it so its unrotated top-left corner sits at needleX, needleY; for a 40 x
     * 200 bitmap the pivot is (20, 42).
     */
    public Matrix rotateNeedle(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree, bitmap.getWidth() / 2, bitmap.getHeight() * needleHgtToPinY);
        matrix.postTranslate(needleX, needleY);
        return matrix;
    }

    /**
     * Runs on every layout pass, including those requested by setMaxRpm and showGearIndicator; it
     * re-decodes and rescales all artwork for the new size and face, recomputes every position,
     * and only then sets layoutComplete.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Existing sizes come from the view bounds, so all positions are relative to the view, not
        // to the screen.
        int height = bottom - top;//figures actual equipped space on screen, not whole screen
        int width = right - left;
        frameWidth=width;
        frameHeight=height;
        Bitmap leftBmpDefault;
        // The face is chosen by maxRpm and by whether the gear indicator is shown; the _g images
        // are used when it is.
        if (!showGear) {
            if (maxRpm == 8000) {
                leftBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.left_8);
            }
            else if (maxRpm == 10000) {
                leftBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.left_10);
            }
            else if (maxRpm == 12000) {
                leftBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.left_12);
            }
            else if (maxRpm == 16000) {
                leftBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.left_16);
            }
            else leftBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.left_14);
        }
        else
            {
            if (maxRpm == 8000) {
                leftBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.left_8_g);
            }
            else if (maxRpm == 10000) {
                leftBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.left_10_g);
            }
            else if (maxRpm == 12000) {
                leftBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.left_12_g);
            }
            else if (maxRpm == 16000) {
                leftBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.left_16_g);
            }
            else leftBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.left_14_g);
        }





        Bitmap rightBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.right);
        Bitmap frameBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.join);
        // Width-to-height ratios keep the side images' proportions when they are scaled to the
        // view height; a 300 x 400 source at a height of 480 becomes 360 px wide.
        double scaleRatioL = ((double) leftBmpDefault.getWidth() / (double) leftBmpDefault.getHeight());
        double scaleRatioR = ((double) rightBmpDefault.getWidth() / (double) rightBmpDefault.getHeight());
        double scaledLeftWidth= (double) height *scaleRatioL;
        if(port.D) Log.d("screen", "left frame width = " + scaleRatioL);
        Bitmap leftBmpScaled =  Bitmap.createScaledBitmap(leftBmpDefault, (int) scaledLeftWidth, (height), true);
        leftBmpDefault.recycle();
        int leftFrameWidth=(int) scaledLeftWidth;
        // Bounds of the left gauge face, used by setCurrentAngle to redraw only the tachometer
        // when the needle moves.
        rpmArea = new Rect(frameX, frameY, frameX + leftBmpScaled.getWidth(), leftBmpScaled.getHeight());
        double scaledRightWidth=height * scaleRatioR;
        Bitmap rightBmpScaled =  Bitmap.createScaledBitmap(rightBmpDefault, (int) scaledRightWidth, (height), true);
        rightBmpDefault.recycle();
        int rightFrameWidth=rightBmpScaled.getWidth();
        // The join image is squeezed to a 1 px wide strip and tiled once per column to fill the
        // space between the two side images.
        Bitmap frameBmpScaled =  Bitmap.createScaledBitmap(frameBmpDefault, 1, height, true);
        frameBmpDefault.recycle();
        // Whatever width the two side images leave; if they already fill the view, the loop below
        // draws nothing.
        int centerFrameWidth= frameWidth-rightFrameWidth-leftFrameWidth;
        // The composite is sized from the right and bottom bounds; the side images and the fill
        // are drawn onto it, and the lamp "off" images are added further down.
        frameBmp = Bitmap.createBitmap(right, bottom, Bitmap.Config.ARGB_8888);
        Canvas bmpCanvas = new Canvas(frameBmp);
        bmpCanvas.drawBitmap(leftBmpScaled, 0, 0, null);
        bmpCanvas.drawBitmap(rightBmpScaled, frameWidth- rightFrameWidth, 0, null);
        for(int i=0; i<centerFrameWidth; i++)
        {
            bmpCanvas.drawBitmap(frameBmpScaled, leftFrameWidth+i, 0, null);
        }
        rightBmpScaled.recycle();
        leftBmpScaled.recycle();
        frameBmpScaled.recycle();
        // Fuel icon: a square of height / 12 at fixed fractions of the height; the bar slot starts
        // at its right edge and runs to the right side image.
        int fuelH = (int) ((double)frameHeight/ heightToFuelSize);
        fuelX = (int) ((double)frameHeight / heightToFuelX) + frameX;
        fuelY = (int) ((double)frameHeight / heightToFuelY) + frameY;
        Bitmap fuelBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.fuel);
        fuelBmp =  Bitmap.createScaledBitmap(fuelBmpDefault, fuelH, fuelH, true);
        fuelBmpDefault.recycle();
        fuelLevelX=fuelX + fuelBmp.getWidth();
        fuelLevelY=fuelY;
        fuelLevelWidth= frameWidth - fuelLevelX - rightFrameWidth;
        fuelLevelHeight=(int) ((double)frameHeight / heightToFuelSize);
        double leftSpace=(double)leftFrameWidth;

        label1X = frameX + (int) leftSpace;
        label1Y =(int) ((double) frameHeight / heightToLabel1Y)+ frameY;
        label1Size = (int) ((double) frameHeight / heightToLabel1Size);
        label1Paint.setTextSize(label1Size);

        // The speed digits scale with the centre width but are capped at half the view height; for
        // a centre of 400 px and a height of 480, 400 / 1.4 = 285 is capped to 240.
        text1Size = (int) ((double)centerFrameWidth / centerWidthToText1Size);
        int text1sizeMax=(int) ((double)frameHeight / heightToText1MaxSize);
        if((text1Size)> text1sizeMax) text1Size = text1sizeMax;

        text1Paint.setTextSize(text1Size);
        text1X=frameX + (int) leftSpace;
        // The speed baseline sits three quarters of the text size below the unit label's baseline,
        // so the digits hang under the label.
        text1Y=(int) ((double) label1Y + (double) text1Size / 4 * 3) + frameY;
        if(port.D) Log.d("TEXTSIZE", "ascent = " +  Math.abs(text1Paint.ascent()));
        if(port.D) Log.d("TEXTSIZE", "descent = " +  Math.abs(text1Paint.descent()));

        if(port.D) Log.d("TEXTSIZE", "text1size = " + text1Size);
        // The trip label sits just left of the centre area, at 95% of the left image width, and is
        // vertically centred on the top edge of the fuel bar slot.
        label2X=(int) (leftSpace * 0.95);
        label2Y= fuelLevelY - fuelLevelHeight / 2 ;
        label2Size= (int) ((double) frameHeight / heightToLabel2Size);
        label2Paint.setTextSize(label2Size);
        // The trip readout is right-aligned against the right side image by reserving six
        // character widths, each estimated at 0.4 of the text size; with a width of 1000, a right
        // image of 300 and a height of 480 (size 43.6), x = 1000 - 300 - 104.7 = 595.
        double leftTextReduction=0.4;
        double text2SizeMax=(double)frameHeight / heightToText2Size;
        text2X= (int) ((double) frameWidth - scaledRightWidth - 6 * text2SizeMax * leftTextReduction) + frameX;
        text2Y=(int) ((double) frameHeight / heightToText2Y)+ frameY;
        text2Size = (int) text2SizeMax;
        text2Paint.setTextSize(text2Size);
        text3Size = (int) ((double)frameHeight / heightToText3Size);
        text3X=(int) ((double)frameHeight / heightToText3X) + frameX;
        text3Y=(int) ((double)frameHeight / heightToText3Y) + frameY;
        text3Paint.setTextSize(text3Size);
        gearIndicatorSize = (int) ((double)frameHeight / heightToGearIndicatorSize);
        gearIndicatorX=(int) ((double)frameHeight / heightToGearIndicatorX) + frameX;
        gearIndicatorY=(int) ((double)frameHeight / heightToGearIndicatorY) + frameY;
        gearIndicatorPaint.setTextSize(gearIndicatorSize);
        gearIndicatorSizeRecord = (int) ((double)frameHeight / heightToGearIndicatorRecordSize);
        gearIndicatorSizeRecordX=(int) ((double)frameHeight / heightToGearIndicatorRecordX) + frameX;
        gearIndicatorSizeRecordY=(int) ((double)frameHeight / heightToGearIndicatorRecordY) + frameY;
        gearIndicatorRecordPaint.setTextSize(gearIndicatorSizeRecord);
        semiautoTempCalibTextSize = (int) ((double)frameHeight / heightToSemiautoTempCalibTextSize);
        semiautoTempDialogX = (int) ((double)frameHeight / heightToSemiautoTempDialogX) + frameX;
        semiautoTempDialogY = (int) ((double)frameHeight / heightToSemiautoTempDialogY) + frameY;
        semiautoTempCalibTextPaint.setTextSize(semiautoTempCalibTextSize);
        // Each lamp keeps its scaled "on" bitmap for onDraw, while its "off" bitmap is painted
        // once into frameBmp and then recycled.
        lightSize = (int)((double)frameHeight / heightToLightSize);
        neutralX = (int) ((double)frameHeight / heightToNeutralX) + frameX;
        neutralY = (int) ((double) frameHeight / heightToNeutralY) + frameY;
        Bitmap neutralBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.neutral_on);
        neutralBmp =  Bitmap.createScaledBitmap(neutralBmpDefault, lightSize, lightSize, true);
        neutralBmpDefault.recycle();
        neutralBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.neutral_off);
        Bitmap neutralOffBmp =  Bitmap.createScaledBitmap(neutralBmpDefault, lightSize, lightSize, true);
        neutralBmpDefault.recycle();
        bmpCanvas.drawBitmap(neutralOffBmp, neutralX, neutralY, null);
        neutralOffBmp.recycle();
        // Neutral, oil, turn and high beam are placed in a row, each one third of the
        // centre-plus-right width after the previous one.
        int spaceBetweenLights = (rightFrameWidth + centerFrameWidth) / 3 ;
        oilX = (int) ((double)neutralX + (double)spaceBetweenLights )+ frameX;
        oilY = (int) ((double) frameHeight / heightToOilY) + frameY;
        Bitmap oilBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.oil_on);
        oilBmp =  Bitmap.createScaledBitmap(oilBmpDefault, lightSize, lightSize, true);
        oilBmpDefault.recycle();
        oilBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.oil_off);
        Bitmap oilOffBmp =  Bitmap.createScaledBitmap(oilBmpDefault, lightSize, lightSize, true);
        oilBmpDefault.recycle();
        bmpCanvas.drawBitmap(oilOffBmp, oilX, oilY, null);
        oilOffBmp.recycle();
        turnX = (int) ((double)oilX + (double)spaceBetweenLights) + frameX;
        turnY = (int) ((double) frameHeight / heightToTurnY) + frameY;
        Bitmap turnBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.turn_on);
        turnBmp =  Bitmap.createScaledBitmap(turnBmpDefault, lightSize, lightSize, true);
        turnBmpDefault.recycle();
        turnBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.turn_off);
        Bitmap turnOffBmp =  Bitmap.createScaledBitmap(turnBmpDefault, lightSize, lightSize, true);
        turnBmpDefault.recycle();
        bmpCanvas.drawBitmap(turnOffBmp, turnX, turnY, null);
        turnOffBmp.recycle();
        // The link lamp keeps red, green and yellow bitmaps for the flash timer, and its touch
        // area is exactly the lamp's bounds.
        linkX = (int) ((double) frameHeight / heightToLinkX) + frameX;
        linkY = (int) ((double) frameHeight / heightToLinkY) + frameY;
        Bitmap linkBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.link_red);
        linkRedBmp =  Bitmap.createScaledBitmap(linkBmpDefault, lightSize, lightSize, true);
        linkBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.link_green);
        linkGreenBmp =  Bitmap.createScaledBitmap(linkBmpDefault, lightSize, lightSize, true);
        linkBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.link_yellow);
        linkYellowBmp =  Bitmap.createScaledBitmap(linkBmpDefault, lightSize, lightSize, true);
        bluetoothTouchArea=new Rect(linkX + frameX, linkY, linkX + linkRedBmp.getWidth() + frameX, linkY + linkRedBmp.getHeight());
        linkBmpDefault.recycle();
        linkBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.link_off);
        Bitmap linkOffBmp =  Bitmap.createScaledBitmap(linkBmpDefault, lightSize, lightSize, true);
        linkBmpDefault.recycle();
        bmpCanvas.drawBitmap(linkOffBmp, linkX, linkY, null);
        linkOffBmp.recycle();
        hibeamX = (int) ((double)turnX + (double)spaceBetweenLights) + frameX;
        hibeamY = (int) ((double) frameHeight / heightToHiBeamY) + frameY;
        Bitmap hibeamBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.highbeam_on);
        hibeamBmp =  Bitmap.createScaledBitmap(hibeamBmpDefault, lightSize, lightSize, true);
        hibeamBmpDefault.recycle();
        hibeamBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.highbeam_off);
        Bitmap hibeamOffBmp =  Bitmap.createScaledBitmap(hibeamBmpDefault, lightSize, lightSize, true);
        hibeamBmpDefault.recycle();
        bmpCanvas.drawBitmap(hibeamOffBmp, hibeamX, hibeamY, null);
        hibeamOffBmp.recycle();
        shiftlightX = (int) ((double) frameHeight / heightToShiftlightX) + frameX;
        shiftlightY = (int) ((double) frameHeight / heightToShiftlightY) + frameY;

        shiftlightSize = (int)((double)frameHeight / heightToShiftlightSize);
        Bitmap shiftlightBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.shift_light_on);

        shiftlightBmp =  Bitmap.createScaledBitmap(shiftlightBmpDefault, shiftlightSize, shiftlightSize, true);
        shiftlightBmpDefault.recycle();
        shiftlightBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.shift_light_off);
        Bitmap shiftlightOffBmp =  Bitmap.createScaledBitmap(shiftlightBmpDefault, shiftlightSize, shiftlightSize, true);
        shiftlightBmpDefault.recycle();
        bmpCanvas.drawBitmap(shiftlightOffBmp, shiftlightX, shiftlightY, null);
        shiftlightOffBmp.recycle();
        // The thermometer icon is static, so it is baked into the frame and the scaled copy is
        // released right away.
        int tempH = (int) ((double)frameHeight/ heightToTempSize);
        tempX = (int) ((double)frameHeight / heightToTempX) + frameX;
        tempY = (int) ((double)frameHeight / heightToTempY) + frameY;
        Bitmap tempBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.temp);
        tempBmp =  Bitmap.createScaledBitmap(tempBmpDefault, tempH, tempH, true);
        tempBmpDefault.recycle();
        bmpCanvas.drawBitmap(tempBmp, tempX, tempY, null);
        tempBmp.recycle();
        tempBmp = null;
        // The level bar starts as the temp0 image at the gauge height with its own aspect ratio;
        // setTemperatureLevel swaps it when the rounded level changes.
        tempLevelSize = (int)((double)frameHeight / heightToTempLevelSize);
        tempLevelX = (int) ((double)frameHeight / heightToTempLevelX) + frameX;
        tempLevelY = (int) ((double)frameHeight / heightToTempLevelY) + frameY;
        Bitmap temp0BmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.temp0);
        double temp0Ratio = ((double) temp0BmpDefault.getWidth() / (double) temp0BmpDefault.getHeight());
        double temp0Width= (double)tempLevelSize * temp0Ratio;
        tempLevelBmp =  Bitmap.createScaledBitmap(temp0BmpDefault, (int) temp0Width, tempLevelSize, true);
        temp0BmpDefault.recycle();
        // The needle is rescaled to height / 1.8 with its aspect ratio kept, and the matrix is
        // rebuilt from currentAngle so a relayout keeps the current reading.
        Bitmap needleBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), R.drawable.pointer);
        double needleRatio = ((double) needleBmpDefault.getHeight() / (double) needleBmpDefault.getWidth());
        double needleHeight=(double) frameHeight / heightToNeedleHeight;
        needleX = (int) ((double) frameHeight / heightToNeedleX) + frameX;
        needleY = (int) ((double) frameHeight / heightToNeedleY) + frameY;
        needleBmp =  Bitmap.createScaledBitmap(needleBmpDefault, (int) (needleHeight/needleRatio), (int) needleHeight, true);
        needleBmpDefault.recycle();
        needleMatrix = rotateNeedle(needleBmp, currentAngle);
        // Touch and invalidation region for the centre readouts: horizontally it covers the centre
        // area, vertically it runs from height / 4.5 for height / 2.3 pixels.
        displayAreaX = (int) leftSpace;
        displayAreaY = (int) ((double) frameHeight/ heightToDisplayAreaY);
        displayAreaWidth=centerFrameWidth;
        displayAreaHeight = (int) ((double) frameHeight/ heightToDisplayAreaHeight);
        displayArea=null;
        displayArea = new Rect(displayAreaX + frameX, displayAreaY, displayAreaX + displayAreaWidth + frameX, displayAreaY + displayAreaHeight);
        // Square settings hot spot of side height / 4.5, near the top of the view.
        settingsButtonAreaX = (int) ((double) frameHeight / heightToSettingsButtonAreaX);
        settingsButtonAreaY = (int) ((double) frameHeight / heightToSettingsButtonAreaY);
        settingsButtonAreaSize= (int) ((double) frameHeight / heightToSettingsButtonAreaSize);
        settingsButtonArea = new Rect(settingsButtonAreaX + frameX, settingsButtonAreaY, settingsButtonAreaX + settingsButtonAreaSize + frameX, settingsButtonAreaY + settingsButtonAreaSize);
        editButtonX =(int)((double)frameWidth / widthToEditX) +frameX;
        editButtonY =(int)((double)frameWidth / widthToEditY) + frameY;
        editButtonWidth = (int)((double)frameWidth / widthToEditWidth);
        editButtonHeight = (int)((double)frameWidth /widthToEditHeight);
        bluetoothX =(int)((double)frameWidth / widthTobluetoothX) +frameX;
        bluetoothY =(int)((double)frameWidth / widthTobluetoothY) + frameY;
        bluetoothSize=(int)((double)frameWidth / widthTobluetoothSize);
        debugTextStartX = (int) ((double) frameHeight / heightToDebugTextStartX) + frameX;
        debugTextStartY = (int) ((double) frameHeight / heightToDebugTextStartY) + frameY;
        debugSquareSize = (int)((double)frameHeight / heightToSquareSize);
        debugTextSize = (int) ((double) frameHeight / heightToDebugTextSize);
        debugTextLineHeight = (int) ((double) frameHeight / heightToDebugTextLineHeight);
        debugTextPaint.setTextSize(debugTextSize);
        // Screenshot mode fills the gauges with fixed demonstration values after every layout.
        if(screenShotMode)
        {
            setSpeed(241, 0);
            setFuelLevel(70, 2);
            setTemperatureLevel(40);
            setRpmValue(11200, false);
            setOil(false);
            setNeutral(false);
            setTurn(true);
            setHighbeam(true);
            setRpmAlert(true);
            setTrip(10100);
            setTotal(17452);
            setGear("4");
        }
        // Marks the bitmaps as ready, then replays the stored Bluetooth state so the flash timer
        // starts now if it has not already.
        layoutComplete=true;
        setBluetoothState(bluetoothState);
        invalidate();
    }

    /**
     * Fonts are loaded from assets on first use and cached in static fields, so every instance
     * shares one Typeface each.
     */
    public Typeface getDigitalTypeface(){
        if(digitalFont == null){
            digitalFont = Typeface.createFromAsset(Ccontext.getAssets(), "digital-7 (mono italic).ttf");
        }
        return digitalFont;
    }
    public Typeface getLabelTypeface(){
        if(hemiFont == null){
            hemiFont = Typeface.createFromAsset(Ccontext.getAssets(), "hemihead.ttf");
        }
        return hemiFont;
    }
    /**
     * With instantaneous false, every slot is overwritten with rpm, so the needle jumps straight
     * to the value; with true, the value is averaged over the last five calls, so from an all-zero
     * window a call with 5000 shows 1000, then 2000, and so on.
     */
    public void setRpmValue(int rpm, boolean instantaneous){
        double sum = 0;

        for(int i = 0; i < averageRpm.length - 1; i++){
            averageRpm[i] = averageRpm[i + 1];

        }
        averageRpm[averageRpm.length - 1] = rpm;
        if(!instantaneous){
            for(int i = 0; i < averageRpm.length; i++){
                averageRpm[i] = rpm;
            }
        }

        for(int i = 0; i < averageRpm.length; i++){
            sum += averageRpm[i];
        }
        // The average is truncated to an int and clamped to maxRpm before being mapped to an
        // angle.
        Cockpit.rpm = (int) (sum / averageRpm.length);
        if(Cockpit.rpm > maxRpm) Cockpit.rpm = maxRpm;
        setCurrentAngle(map(Cockpit.rpm, 0, maxRpm, startAngle, maxAngle));
    }

    boolean neutralEnabled=false;
    boolean turnEnabled=false;
    boolean highbeamEnabled=false;
    boolean oilEnabled = false;
    /**
     * The neutral lamp can only light when the port has tieGreenToNeutral set; with a null port
     * the current state is left as it is.
     */
    public void setNeutral(boolean on){
        if(port != null){
            if(port.tieGreenToNeutral) {
                neutralEnabled=on;
            }
            else neutralEnabled = false;
        }
    }
    public void setOil(boolean on){

        oilEnabled=on;
    }
    public void setTurn(boolean on){

        turnEnabled=on;
    }
    public void setHighbeam(boolean on){

        highbeamEnabled=on;
    }
    /**
     * Clamps the input to 0..100, smooths it over 100 samples, flags readings above 90 as high
     * temperature (which makes the blinker flash the bar), and rounds down to a step of ten to
     * pick the bar image.
     */
    public void setTemperatureLevel(int tempLevel){
        if(tempLevel < 0)tempLevel = 0;
        if(tempLevel > 100)tempLevel = 100;
        tempLevel = averageTempValue(tempLevel);
        if(tempLevel > 90){
            highTemperature = true;
        }
        else highTemperature=false;
        // Integer division drops the units digit, for example 57 -> 5 -> 50, so the image is
        // reloaded only when the reading crosses a multiple of ten.
        tempLevel = (tempLevel / 10) * 10;
        if(tempLevel != prevTempLevel){
            String temperatureDrawable = "drawable/temp" + Integer.toString(tempLevel);
            // The image is looked up by name, so each step from 0 to 100 needs a drawable named
            // temp followed by that number.
            int temperatureResource = Ccontext.getResources().getIdentifier(temperatureDrawable, null, Ccontext.getPackageName());
            Bitmap tempLevelBmpDefault = BitmapFactory.decodeResource(Ccontext.getResources(), temperatureResource);
            double temperatureLevelRatio = ((double) tempLevelBmpDefault.getWidth() / (double) tempLevelBmpDefault.getHeight());
            double temperatureLevelWidth= (double)tempLevelSize * temperatureLevelRatio;
            tempLevelBmp =  Bitmap.createScaledBitmap(tempLevelBmpDefault, (int) temperatureLevelWidth, tempLevelSize, true);
            tempLevelBmpDefault.recycle();
        }
        prevTempLevel = tempLevel;
    }
    int averageTempSamples[] = new int[100];
    boolean firstTempAverage = true;
    /**
     * Shifts a 100-slot window left, appends the value and returns the truncated mean; the first
     * call seeds every slot with its value, so the output starts at that reading instead of
     * ramping up from zero. Seeded with 80, a reading of 100 gives (99 * 80 + 100) / 100 = 80.2,
     * returned as 80.
     */
    public int averageTempValue(int value){
        double sum = 0;
        if(firstTempAverage)for(int i = 0; i < averageTempSamples.length; i++){
            averageTempSamples[i] = value;
        }
        for(int i = 0; i < averageTempSamples.length - 1; i++){
            averageTempSamples[i] = averageTempSamples[i + 1];
        }
        averageTempSamples[averageTempSamples.length - 1] = value;

        for(int i = 0; i < averageTempSamples.length; i++){
            sum += (double)averageTempSamples[i];
        }
        averagedTempValue = (int) (sum / averageTempSamples.length);
        firstTempAverage = false;
        return averagedTempValue;
    }
    /**
     * 500-sample window for the fuel reading, much longer than the temperature window, so the
     * level changes slowly.
     */
    int averageFuelSamples[] = new int[500];
    boolean firstFuelAverage = true;
    /**
     * Start values of 100 fall outside any real mode, so the first setFuelLevel call always builds
     * a bar bitmap.
     */
    int prevFuelLevel = 100;
    int prevFuelMode = 100;
    int prevBarLevel = 100;
    boolean fuelLightOn;
    /**
     * Clamps the level to 0..100 and averages it; an average of 15 or less marks low fuel, and the
     * bar bitmap is rebuilt when the mode or the averaged level changes.
     */
    public void setFuelLevel(int level, int mode){ //mode: 0 = no fuel display, 1 = fuel light, 2 = fuel bar
        if(level < 0)level = 0;
        if(level > 100)level = 100;

        int averageLevel = averageFuelValue(level);
        if(D) Log.d("FUELTEST", "LEVEL = " + level);

        if(averageLevel <= 15){
            lowFuel = true;
        }
        else lowFuel = false;
        if(mode != prevFuelMode || averageLevel != prevBarLevel){
            fuelLevelBarBmp = Bitmap.createBitmap(fuelLevelWidth, fuelLevelHeight, Bitmap.Config.ARGB_8888);
            Canvas fuelLevelBarBuffer = new Canvas(fuelLevelBarBmp);

            if(mode == 0)fuelLightOn = false;
            // In light mode the icon follows the raw level, not the average: it shows above 50 and
            // is off otherwise.
            if(mode == 1)if(level > 50)fuelLightOn = true;
                else fuelLightOn = false;
            if(mode == 2){
                fuelLightOn = true;

                // The bar is drawn as one segment per full ten percent: the slot is split into ten
                // cells, each filled 90% wide; a 300 px slot with an average of 75 gives seven
                // segments of 27 px every 30 px.
                averageLevel = averageLevel / 10;
                double barSize =(double)(fuelLevelWidth / 10);
                double barSizeWithPadding = barSize - barSize / 100 * 10;
                for(int i = 0; i < averageLevel; i++){
                    if(i == 0)fuelLevelBarBuffer.drawRect(new Rect((int) barSize * i, 0, (int) barSizeWithPadding + ((int) barSize * i), fuelLevelHeight), testPaint);
                    else fuelLevelBarBuffer.drawRect(new Rect((int) barSize * i, 0, (int) barSizeWithPadding + ((int) barSize * i), fuelLevelHeight), testPaint);
                }

            }
        }
        prevBarLevel = averageLevel;
        prevFuelMode = mode;
        // Only the centre region is redrawn, since the fuel bar lies inside it.
        invalidate(displayArea);
    }
    /**
     * Changes only the unit label; the numeric conversion in setSpeed, setTrip and setTotal
     * follows port.metric.
     */
    public void setMetric(boolean metric){
        if(metric){
            label1 = "km/h";
        }
        else label1 = "mph";
    }
    /**
     * Same scheme as averageTempValue with 500 slots: the first call seeds every slot, then each
     * call shifts, appends and returns the truncated mean.
     */
    public int averageFuelValue(int value){
        double sum = 0;

        if(firstFuelAverage)for(int i = 0; i < averageFuelSamples.length; i++){
            averageFuelSamples[i] = value;
        }
        for(int i = 0; i < averageFuelSamples.length - 1; i++){
            averageFuelSamples[i] = averageFuelSamples[i + 1];
        }
        averageFuelSamples[averageFuelSamples.length - 1] = value;

        for(int i = 0; i < averageFuelSamples.length; i++){
            sum += (double)averageFuelSamples[i];
        }
        averagedFuelValue = (int) (sum / averageFuelSamples.length);
        firstFuelAverage = false;
        return averagedFuelValue;
    }
    /**
     * When the value changes, it is converted to mph by the factor 0.621371 unless the port is
     * metric, and right-aligned to three characters (120 km/h becomes " 74"); anything above 999
     * shows "---". Outside calibration the gear is recomputed from the new reading.
     */
    public void setSpeed(int speed, int speedForGears){
        Cockpit.speed = speed;
        Cockpit.speedForGears = speedForGears;
        int maxSpeed = 999;
        if(Cockpit.speed != previousSpeed){
            if(port != null)if(!port.metric)Cockpit.speed = (int) ((double)Cockpit.speed * 0.621371);
            if(Cockpit.speed < 10)text1String = "  " + Integer.toString(Cockpit.speed);
            else if(Cockpit.speed < 100)text1String = " " + Integer.toString(Cockpit.speed);
            else text1String = Integer.toString(Cockpit.speed);
            if(Cockpit.speed > maxSpeed)text1String = "---";
            invalidate(displayArea);
            if(!gearsCalibrationMode){
                setGear(computeGear());
            }

        }
        // While a gear is being recorded, each call widens that gear's ratio band, even when the
        // speed has not changed.
        if(gearsCalibrationMode && recordingGear){
            recordCurrentCalibratingGear();
        }
        previousSpeed = Cockpit.speed;
    }
    public void setTrip(int trip){
        if(port != null){
            if(!port.metric)trip = (int) ((double)trip * 0.621371);
            // After any unit conversion, a trip above 999999 makes the port reset the trip
            // counter.
            if(trip > 999999)port.ResetTrip();
        }
        // The format follows the device's default locale for its decimal and grouping symbols, and
        // always shows exactly one decimal, truncated toward zero.
        NumberFormat numberFormat = DecimalFormat.getInstance();
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setRoundingMode(RoundingMode.DOWN);
        // The trip is divided by 1000 and padded to five characters, so 10100 becomes " 10.1".
        text2String = String.format("%1$5s", numberFormat.format((double) trip / (double) 1000));

        invalidate(displayArea);
    }
    public void setTotal(int total){
        if(port != null)if(!port.metric)total = (int) ((double)total * 0.621371);
        // The total is right-aligned to six characters, so 17452 becomes " 17452"; values of a
        // million or more are printed in full.
        if(total < 10)text3String = "     " + Integer.toString(total);
        else if(total < 100)text3String = "    " + Integer.toString(total);
        else if(total < 1000)text3String = "   " + Integer.toString(total);
        else if(total < 10000)text3String = "  " + Integer.toString(total);
        else if(total < 100000)text3String = " " + Integer.toString(total);
        else text3String = Integer.toString(total);
        invalidate(displayArea);
    }
    /**
     * Invalidates the whole view because the gear indicator lies outside displayArea.
     */
    public void setGear(String gearString){
        gearIndicatorString = gearString;
        invalidate();
    }
    public void setRawTemperature(int rawTemperature){
        Cockpit.rawTemperature=rawTemperature;
    }
    public void setRawWhiteChannel(int rawWhiteChannelValue){
        Cockpit.rawWhiteChannelValue=rawWhiteChannelValue;
    }
    /**
     * Multiplies rpm by 100, divides by speedForGears and returns the first gear whose inclusive
     * [low, high] band holds the result; 6000 rpm at 50 gives 12000, which matches a band of
     * 11500..12500. When the speed is zero the double division gives infinity or NaN, which
     * matches no band, so the current gear string is kept.
     */
    private String computeGear(){
        double ratio = ((double) rpm * 100) / (double) speedForGears;
        int gear = -1;
        if(port != null){
            for(int i = 0; i < port.lowGearsRatios.length; i++){
                if(ratio >= port.lowGearsRatios[i] && ratio <= port.highGearsRatios[i]){
                    offLimitsMonitor = 0;
                    //gear values check out, return gear number
                    gear = i + 1;
                    return Integer.toString(gear);
                }
            }
        }
        offLimitsMonitor++;
        return gearIndicatorString;
    }
    /**
     * recordingGear is true during the 10 s recording window; currentCalibratingGear is 1-based
     * and indexes the ratio arrays at one less.
     */
    boolean recordingGear = false;
    int currentCalibratingGear;
    /**
     * Extends the current gear's band so that it contains the live ratio: a ratio of 11800 lowers
     * a low bound of 12000 to 11800 and leaves a high bound of 12500 as it is. Bounds can only
     * widen here.
     */
    public void recordCurrentCalibratingGear(){
        if(speedForGears == 0) return;//no ratio while standing still
        int ratio = (int) ((double) rpm * 100 / (double) speedForGears);
        if(ratio < port.lowGearsRatios[currentCalibratingGear - 1]){
            port.lowGearsRatios[currentCalibratingGear -1] = ratio;
        }
        if(ratio > port.highGearsRatios[currentCalibratingGear -1]){
            port.highGearsRatios[currentCalibratingGear -1] = ratio;
        }
    }
    /**
     * Enters calibration at gear 1 and arms the 30 s cancel timer; a tap in the display area
     * starts recording and removes that timer.
     */
    public void startGearsCalibration(){
        gearsCalibrationMode = true;
        currentCalibratingGear = 1;
        setGear(Integer.toString(currentCalibratingGear));
        gearsCalibrationCancelHandler.postDelayed(gearsCancelTimer, gearRecordingCancelTimer);
    }
    /**
     * Recording lasts 10 s per gear; without a tap, calibration ends 30 s after the prompt
     * appears.
     */
    private static final int gearRecordingTimer = 10000;
    private static final int gearRecordingCancelTimer = 30000;
    boolean alert;

    /**
     * Switches the speed digits between red and the normal display colour.
     */
    public void setSpeedAlert(boolean alert){
        this.alert = alert;
        if(alert) text1Paint.setColor(displayColorRed);
        else text1Paint.setColor(displayColor);
        invalidate(displayArea);
    }
    /**
     * Only stores the flag; the shift light appears at the next redraw, at the latest the
     * blinker's 500 ms invalidate.
     */
    public void setRpmAlert(boolean rpmAlert){
        this.rpmAlert = rpmAlert;
    }

    /**
     * A real change requests a layout, so onLayout loads the matching gauge face, then re-maps the
     * current rpm to the new scale.
     */
    public void setMaxRpm(int max){
        if (max != maxRpm) {
            maxRpm = max;
            requestLayout();
            setRpmValue(rpm, false);
        }
    }
    /**
     * Showing or hiding the gear indicator changes the gauge face image, so a change requests a
     * layout.
     */
    public void showGearIndicator(boolean show){
        if (show != showGear) {
            showGear = show;
            requestLayout();
        }
    }
    
    /**
     * Clears every lamp and readout through the normal setters; the fuel and temperature averages
     * keep their history, so those gauges only take in one zero sample each.
     */
    public void resetGauges(){
        setRpmValue(0, false);
        neutralEnabled = false;
        oilEnabled = false;
        turnEnabled = false;
        highbeamEnabled = false;
        lowFuel = false;
        setRpmAlert(false);
        setSpeed(0, 0);
        setGear("-");
        setFuelLevel(0, port.fuelMode);
        setTemperatureLevel(0);
        setTrip(0);
        setTotal(0);
    }

    /**
     * Always stores the state; once layout is done it also starts, on the first such call, a timer
     * that every 100 ms posts to the UI thread and sets red for off, green for on, or, while
     * pending, yellow on even ticks and blank on odd ticks (a 200 ms blink).
     */
    public void setBluetoothState(int bluetooth){
        bluetoothState = bluetooth;
        if(layoutComplete && flashTimer == null){
            flashTimer = new Timer();
            mTt1 = new TimerTask() {
                int flash = 0;
                public void run() {
                    flashHandler.post(new Runnable() {
                        public void run() {
                            if(bluetoothState == BLUETOOTH_OFF)linkBmp = linkRedBmp;
                            if(bluetoothState == CONNECTION_PENDING){
                                if(flash % 2 == 0) linkBmp = linkYellowBmp;
                                else linkBmp = null;
                                flash ++;
                            }
                            if(bluetoothState == BLUETOOTH_ON)linkBmp = linkGreenBmp;
                            invalidate();
                        }

                    });
                }
            };
            // Starts 1 ms after scheduling and repeats every 100 ms at a fixed rate.
            flashTimer.scheduleAtFixedRate(mTt1, 1, 100);
        }
    }
    /**
     * Each of the low seven bits switches one debug square between filled (bit set) and outline
     * (bit clear): bit 0 is orange, 1 green, 2 gray, 3 brown, 4 pink, 5 blue and 6 red. A byte of
     * 65 fills red and orange. No invalidate is issued; the blinker's redraw shows the change.
     */
    public void setDigibyte(int digibyte){
        digiByte = digibyte;
        if(getBit(digiByte, 0) == 1) debugOrangePaint.setStyle(Paint.Style.FILL);
        else debugOrangePaint.setStyle(Paint.Style.STROKE);
        if(getBit(digiByte, 1) == 1) debugGreenPaint.setStyle(Paint.Style.FILL);
        else debugGreenPaint.setStyle(Paint.Style.STROKE);
        if(getBit(digiByte, 2) == 1) debugGrayPaint.setStyle(Paint.Style.FILL);
        else debugGrayPaint.setStyle(Paint.Style.STROKE);
        if(getBit(digiByte, 3) == 1) debugBrownPaint.setStyle(Paint.Style.FILL);
        else debugBrownPaint.setStyle(Paint.Style.STROKE);
        if(getBit(digiByte, 4) == 1) debugPinkPaint.setStyle(Paint.Style.FILL);
        else debugPinkPaint.setStyle(Paint.Style.STROKE);
        if(getBit(digiByte, 5) == 1) debugBluePaint.setStyle(Paint.Style.FILL);
        else debugBluePaint.setStyle(Paint.Style.STROKE);
        if(getBit(digiByte, 6) == 1) debugRedPaint.setStyle(Paint.Style.FILL);
        else debugRedPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Shifts the wanted bit down to position 0 and masks it; getBit(4, 2) returns 1 and getBit(4,
     * 1) returns 0.
     */
    public int getBit(int number, int position)
    {
        return (number >> position) & 1;
    }
    /**
     * Clamps only the upper end to maxAngle, rebuilds the needle matrix, and redraws just the
     * tachometer bounds.
     */
    private void setCurrentAngle(float angle) {
        currentAngle = angle;
        if(currentAngle > maxAngle)currentAngle = maxAngle;

        needleMatrix = rotateNeedle(needleBmp, currentAngle);
        invalidate(rpmArea);
    }
    /**
     * Rounds to two decimals by scaling by 100; 3.14159 becomes 3.14.
     */
    public double round2(double value) {
        return (double) Math.round(value * 100) / (double) 100;
    }
    /**
     * Linear mapping whose output span is widened by one; with 0..12000 rpm onto -33..206 it
     * computes rpm * 240 / 12000 - 33, so 6000 gives 87, and 12000 gives 207, which
     * setCurrentAngle clamps to 206.
     */
    private float map(float x, float in_min, float in_max, float out_min, float out_max) {
        return (x - in_min) * (out_max + 1 - out_min) / (in_max - in_min) + out_min + 1 - 1;
    }
    /**
     * Long-press trip reset: a press in the display area posts this runnable with a 1 s delay and
     * the release removes it, so it only runs if the finger stays down for a second; it then
     * resets the trip and vibrates for 300 ms, but only while connected.
     */
    final Handler tripResetHandler = new Handler();
    Runnable mLongPressed = new Runnable() {
        public void run() {
            if(port.D) Log.d("TOUCHTEST", "Long press trip reset");
            if(port.connected){
                port.ResetTrip();
                main.vib.vibrate(300);
            }
        }
    };
    
    /**
     * Every ACTION_DOWN returns true so that the following ACTION_UP is delivered here and can
     * cancel the long-press reset; in debug mode any tap leaves the debug page.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touch){
        if(!port.signalsDebug){
            if(touch.getActionMasked() == MotionEvent.ACTION_DOWN){
                // Hit areas are tested in order: Bluetooth lamp, centre display, settings button;
                // a tap in none of them shows the status bar.
                final int x = (int)touch.getX();
                final int y = (int)touch.getY();

                //check if bluetooth button was touched
                if (bluetoothTouchArea.contains(x,y))
                {
                    if(port.termsAccepted){
                        // Taps on the link lamp within 2 s of the last accepted one are ignored;
                        // the timer starts at 0, so the first tap always passes.
                        if ((System.currentTimeMillis()-bluetoothDebounceTimer)>2000)//debounce bluetooth touch for two seconds
                        {
                            bluetoothDebounceTimer=System.currentTimeMillis();
                            // When not connected, a tap either cancels a connection the user asked
                            // for (red lamp) or starts one; when connected, it shows the pending
                            // blink, stops Bluetooth and stops the GPS speedometer.
                            if (!port.connected) {
                                if (port.userWantsConnect) {
                                    setBluetoothState(BLUETOOTH_OFF);
                                    port.userWantsConnect = false;
                                    if(port.D) Log.d("CONNECTTEST", "from cockpit userWantsConnect set to false");
                                    port.connectionTaskStarted = false;
                                } else {
                                    if(port.D) Log.d("CONNECTTEST", "from cockpit userWantsConnect set to true");
                                    port.startBluetooth();
                                }
                            } else {
                                if(port.D) Log.d("CONNECTTEST", "port is connected, userwantsconnect set to false from cockpit");
                                setBluetoothState(CONNECTION_PENDING);
                                port.userWantsConnect = false;
                                port.stopBluetooth();
                                main.speedo.stopUsingGPS();
                            }
                        }
                    }
                    else port.UiHandler.post(new Runnable() {
                        public void run() {
                            // Until the terms are accepted, the lamp only shows a toast, posted
                            // through the port's UI handler.
                            Toast.makeText(main, main.getString(R.string.accept_terms), Toast.LENGTH_LONG).show();
                        }

                    });
                    return true;//bluetooth touch processed, touch consumed
                }

                //check if touch happened in tach/display area
                if (displayArea.contains(x,y))
                {
                    // The trip reset timer is armed only when no calibration is running, so
                    // calibration taps cannot reset the trip.
                    if(!gearsCalibrationMode && !port.tempIsCalibratingSemiAuto)tripResetHandler.postDelayed(mLongPressed, 1000);
                    if(gearsCalibrationMode){
                        // Only the first tap starts recording: it removes the 30 s cancel timer
                        // and schedules the 10 s timer that moves on to the next gear; taps during
                        // recording change nothing.
                        if(!recordingGear){
                            recordingGear = true;

                            gearsCalibrationCancelHandler.removeCallbacks(gearsCancelTimer);
                            gearsCalibrationHandler.postDelayed(gearsTimer, gearRecordingTimer);
                        }
                    }
                    else if(port.tempIsCalibratingSemiAuto){
                        // Each tap stores the displayed threshold as the table value at the
                        // current index; firmware below 219 always gets the Celsius table. The
                        // index then counts down, and calibration ends once it goes below zero.
                        if(port.firmwareVersion < 219) port.SetInstantTemperatureTableValue(port.temperatureThresholdIterator, port.temperatureThresholds[port.temperatureThresholdIterator]);
                        else{
                            if(port.tempUnit == 0)port.SetInstantTemperatureTableValue(port.temperatureThresholdIterator, port.temperatureThresholds[port.temperatureThresholdIterator]);
                            else port.SetInstantTemperatureTableValue(port.temperatureThresholdIterator, port.temperatureThresholdsFahrenheit[port.temperatureThresholdIterator]);
                        }
                        port.temperatureThresholdIterator --;
                        if(port.temperatureThresholdIterator < 0){
                            port.tempIsCalibratingSemiAuto = false;
                        }
                    }
                    if(port.D) Log.d("TOUCHTEST", "touch detected in displayarea");
                    return true;//display touch processed, touch consumed
                }


                //check if settings button was touched
                if (settingsButtonArea.contains(x,y)) {
                    // Switches the activity's pager to its second page.
                    main.mViewPager.setCurrentItem(1);
                    return true;
                }

                main.displayStatusBarTimed();//touch outside the other areas shows the status bar
                return true;//other touch, consumed regardless.

            }
            // Releasing the finger cancels any pending long-press trip reset.
            if (touch.getAction() == MotionEvent.ACTION_UP) {
                tripResetHandler.removeCallbacks(mLongPressed);
                if(port.D) Log.d("TOUCHTEST", "trip reset timer canceled");
            }
            return false;//incidental touch like slide, didn't click on anything
        }
        else{//is in digital inputs debug mode
            // Any tap on the debug page turns the debug display off.
            if(touch.getActionMasked() == MotionEvent.ACTION_DOWN){
                port.signalsDebug = false;
            }
            return true;
        }



    }

    /**
     * Blink phases toggled by the blinker and read by onDraw; they change only while the port is
     * connected.
     */
    boolean lowFuel = false;
    boolean fuelCalibrating = false;
    boolean tempCalibrating = false;
    boolean blinkFuel = false;
    boolean highTemperature;
    final Handler blinkerHandler = new Handler();
    /**
     * Runs every 500 ms for the life of the view: while connected it flips each blink phase whose
     * condition holds (fuel calibration, auto temperature calibration or high temperature, gear
     * calibration, low fuel), clears the others, then redraws and reschedules itself.
     */
    Runnable blinker = new Runnable() {
        public void run() {


            if(port.connected){
                // A non-zero calibrated temperature maximum below 20 shows the out-of-range toast
                // on every tick while it persists.
                if(port.tempMappedAtMax < 20 && port.tempMappedAtMax != 0 ){
                    Toast.makeText(main, main.getString(R.string.out_range_temp),
                            Toast.LENGTH_SHORT).show();
                }
                if(port.fuelIsCalibrating){
                    fuelCalibrating = !fuelCalibrating;
                }
                else fuelCalibrating = false;
                if(!port.tempIsCalibratingAuto && !highTemperature){
                    tempCalibrating = false;
                }
                else tempCalibrating = !tempCalibrating;
                if(gearsCalibrationMode){
                    flashGear = !flashGear;
                }
                else flashGear = false;
                if(lowFuel){
                    blinkFuel=!blinkFuel;
                }
                else blinkFuel=false;

            }
            invalidate();
            blinkerHandler.postDelayed(blinker, 500);
        }
    };
    boolean flashGear = false;
    boolean screenShotMode = false;

    /**
     * Time in milliseconds of the last accepted tap on the link lamp.
     */
    double bluetoothDebounceTimer;

    final Handler gearsCalibrationHandler = new Handler();
    /**
     * Runs when a 10 s recording ends: for gears 1 to 5 it stops recording, moves to the next gear
     * and re-arms the 30 s cancel timer; after gear 6 it leaves calibration and sends the recorded
     * ratio bands to the port.
     */
    Runnable gearsTimer = new Runnable() {
        public void run() {
            if(currentCalibratingGear < 6){
                recordingGear = false;
                currentCalibratingGear++;
                setGear(Integer.toString(currentCalibratingGear));
                gearsCalibrationCancelHandler.postDelayed(gearsCancelTimer, gearRecordingCancelTimer);
            }
            else{
                recordingGear = false;
                gearsCalibrationMode = false;
                port.setGearsRatios();
            }
        }
    };

    final Handler gearsCalibrationCancelHandler = new Handler();
    /**
     * Ends calibration when no tap starts recording within 30 s, still sending the bands recorded
     * so far to the port.
     */
    Runnable gearsCancelTimer = new Runnable() {
        public void run() {
            gearsCalibrationMode = false;
            port.setGearsRatios();
        }
    };

    /**
     * Values accepted by setBluetoothState and read by the flash timer.
     */
    public static final int BLUETOOTH_OFF=0;
    public static final int CONNECTION_PENDING=1;
    public static final int BLUETOOTH_ON=2;

    MainActivity main;
    /**
     * True from startGearsCalibration until either timer ends calibration; it switches onDraw to
     * the calibration dialog and stops setSpeed from recomputing the gear.
     */
    boolean gearsCalibrationMode;
}
