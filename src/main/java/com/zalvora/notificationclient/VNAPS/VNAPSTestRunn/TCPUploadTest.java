/*
 * Measures upload throughput: several worker threads POST buffers of random bytes to a speed-test
 * server while the calling thread collects per-interval speed samples. runTest keeps a required
 * order: notifyTestStart stamps the wall-clock start, initTest builds the shared queue, sample
 * list and stopwatch, runThreads starts the workers, and handleUpload drains the queue until the
 * time or size limit is reached. Workers report each finished upload's byte count through the
 * blocking queue and share the StopWatch, which only advances while an upload is in progress.
 * getResult then turns the samples into a trimmed average in bits per second.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSTestRunn;

import android.content.Context;

import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.SelfTestFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCPUploadTest implements SpeedTest {
    private static final String TAG = "TCP-UP";
    /**
     * Byte counts of finished uploads, put by worker threads and polled by handleUpload; with
     * capacity 4096, put blocks if the consumer falls that far behind.
     */
    private BlockingQueue<Integer> queue;
    private int totalBytes;
    private ArrayList<Float> samples;
    private long start;
    /**
     * Multiplier on SPEEDTEST_BUFFER_SIZE for the next buffer each worker sends; it starts at 4
     * and grows by one per upload until a zero-speed sample clears shouldIterate.
     */
    private int iteration;
    private StopWatch testDuration;
    private boolean shouldIterate;
    private Context context;
    /**
     * These statics are overwritten from string resources by every constructor call, so all
     * instances share the values read last.
     */
    private static int CONCURRENT_CONNECTIONS = 4;
    private static String SPEEDTEST_BIN_URL = "http://speedtest.example/blob.bin.gz";
    private static int SPEEDTEST_BUFFER_SIZE = 8192;
    private static int SPEEDTEST_SAMPLE_INTERVAL = 250;
    private static final int MINIMUM_SAMPLES = 10;
    /**
     * maxDuration is compared against millisecond clocks; a maxSize of 0 means no size limit.
     */
    private int maxDuration;
    private int maxSize;


    public TCPUploadTest(int maxDuration, int maxSize, Context context){
        this.context = context;
        this.maxDuration = maxDuration;
        this.maxSize = maxSize;
        initStaticVariables();
    }

    /**
     * Returns null if building the JSON fails.
     */
    public JSONObject getResult(){
        JSONObject object = null;
        try {
            object = createResult();
        } catch (JSONException e) {

        }
        return object;
    }

    public void notifyTestStart(){
        SelfTestFragment.changeProgressBars(false, true, 0, (maxSize == 0? maxDuration: maxSize), false);
        // Wall-clock start used by the three-times limit in maxTimeExceeded; it bounds the test
        // even when uploads stall.
        start = System.currentTimeMillis();
    }

    /**
     * With no size limit, progress is active upload time against maxDuration; otherwise it is
     * bytes sent so far against maxSize.
     */
    public void notifyTestProgress(){
        if(maxSize == 0) {
            SelfTestFragment.changeProgressBars(true, true, (int)testDuration.getDuration(), (maxSize == 0? maxDuration: maxSize), false);
        } else {
            SelfTestFragment.changeProgressBars(true, true, totalBytes, (maxSize == 0? maxDuration: maxSize), false);
        }
    }

    public void notifyTestEnd(){
        SelfTestFragment.changeProgressBars(true, false, 0, 0, false);
    }

    public void runTest(){
        try{
            notifyTestStart();
            initTest();
            runThreads();
            // Blocks this thread until shouldContinue turns false; the workers check the same
            // condition on their next loop.
            handleUpload();
        } catch (InterruptedException e){
            Log.e(TAG, "Cannot run test - " + e.toString());
        }
        notifyTestEnd();
    }

    private void initStaticVariables(){
        CONCURRENT_CONNECTIONS = Integer.parseInt(context.getResources().getString(R.string.speedtest_concurrent_connections));
        SPEEDTEST_BUFFER_SIZE = Integer.parseInt(context.getResources().getString(R.string.speedtest_buffer_size));
        SPEEDTEST_SAMPLE_INTERVAL = Integer.parseInt(context.getResources().getString(R.string.speedtest_sample_interval));
        // Builds the endpoint from the host and TCP port resources, replacing the default URL.
        SPEEDTEST_BIN_URL = "http://"+ context.getResources().getString(R.string.speedtest_host) + ":"
                + context.getResources().getString(R.string.speedtest_tcp_port) + "/tcpuploadtest";
    }

    private void initTest(){
        totalBytes = 0;
        queue = new ArrayBlockingQueue<Integer>(4096);
        samples = new ArrayList<>();
        testDuration = new StopWatch();
        iteration = 4;
        shouldIterate = true;
    }

    private void runThreads(){
        for(int i=0;i< CONCURRENT_CONNECTIONS;i++)
            createUploadThread().start();
    }

    private JSONObject createResult() throws JSONException{
        float bps = 0;

        JSONObject uploadTestResult = new JSONObject();
        JSONArray samplesJSON = new JSONArray(samples);
        // Sorting is needed because getBps picks samples by position, dropping the slowest 30% and
        // the fastest 10%.
        Collections.sort(samples);
        // With MINIMUM_SAMPLES samples or fewer, bps stays 0.
        if(enoughSamples()) bps = getBps();
        uploadTestResult.put("threads", CONCURRENT_CONNECTIONS);
        uploadTestResult.put("samples", samplesJSON);
        uploadTestResult.put("bps", bps);

        return uploadTestResult;
    }

    private float getBps(){

        // Example: 11 samples give sidx = ceil(3.3) = 4 and eidx = floor(9.9) = 9, so sorted
        // samples 4 to 8 are averaged; enoughSamples ensures at least 11 samples, so eidx is
        // always above sidx here.
        int sidx = (int) Math.ceil(samples.size()*0.3);
        int eidx = (int) Math.floor(samples.size()*0.9);
        float sum=0;
        for(int idx=sidx;idx<eidx;idx++){
            sum+=samples.get(idx);
        }

        float avg = sum/(eidx-sidx);

        // Samples are in bytes per second, so multiplying by 8 gives bits per second.
        return avg * 8;
    }

    private boolean enoughSamples(){
        return samples.size() > MINIMUM_SAMPLES;
    }

    private void handleUpload() throws InterruptedException{
        int progressBytes = 0;
        long lastDuration = 0;
        while(shouldContinue()){
            // Waits at most one sample interval, so samples are still taken when no upload
            // finishes within that time.
            Integer length = queue.poll(SPEEDTEST_SAMPLE_INTERVAL, TimeUnit.MILLISECONDS);
            if(length != null) {
                progressBytes += length.intValue();
                totalBytes += length.intValue();
            }
            long currentDuration = testDuration.getDuration();
            // Sample boundaries use the stopwatch, so time with no upload in progress is not
            // counted.
            if(finishedSample(currentDuration, lastDuration)){
                saveSample(progressBytes, currentDuration, lastDuration);
                lastDuration = currentDuration;
                progressBytes = 0;
            }
            notifyTestProgress();
        }
    }

    private void saveSample(int progressBytes, long currentDuration, long lastDuration){
        float speed = getSampleSpeed(progressBytes, currentDuration, lastDuration);
        samples.add(speed);
        // A zero-speed sample after the first one stops buffer growth in changeIteration.
        if(samples.size() > 1 && speed == 0)
            shouldIterate = false;
    }

    private float getSampleSpeed(float progressBytes, long currentDuration, long lastDuration){
        long timeDifference = currentDuration - lastDuration;
        // progressBytes is a float, so the division is not truncated; for example, 32768 bytes
        // over 260 ms give about 126031 bytes per second.
        return progressBytes / timeDifference * 1000;
    }

    private boolean finishedSample(long currentDuration, long lastDuration){
        // Strictly greater, so a sample closes on the first check after the interval has passed.
        return currentDuration - lastDuration > SPEEDTEST_SAMPLE_INTERVAL;
    }

    private Thread createUploadThread(){
        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile();
            }
        });
        return uploadThread;
    }

    private void uploadFile() {
        try {
            URL url = new URL(SPEEDTEST_BIN_URL);
            HttpURLConnection connection;
            try {
                String password = getPassword();
                SecureRandom random = new SecureRandom();
                // Each worker loops on shouldContinue and opens a new connection for every buffer;
                // an IOException ends only this worker's loop.
                while(shouldContinue()) {
                    // Size grows each pass: with a buffer size of 8192, the first buffer is 32768
                    // bytes and the next is 40960.
                    byte[] bytes = new byte[SPEEDTEST_BUFFER_SIZE * iteration];
                    connection = createConnection(url, password);
                    try {
                        random.nextBytes(bytes);
                        doUpload(bytes, connection);
                    } finally {
                        // Disconnect runs even when the upload throws.
                        connection.disconnect();
                    }
                    changeIteration();
                }
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "TCP upload - IO Exception caught" + e.toString());
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "TCP Upload - MalformedURL Exception caught" + e.toString());
        }
    }

    private void changeIteration(){
        if(shouldIterate) iteration++;
    }

    private void doUpload(byte[] bytes, HttpURLConnection connection) throws IOException, InterruptedException {
        // The stream is opened before the stopwatch starts, so connecting is not counted in the
        // measured time.
        OutputStream os = connection.getOutputStream();
        // One stopwatch is shared by all threads. It runs from the first upload's start() until
        // the stop() of the last upload still running.
        testDuration.start();

        os.write(bytes);
        os.flush();
        os.close();
        // Reading the response code waits for the server's reply, so the byte count is queued only
        // after the server has answered.
        int response = connection.getResponseCode();
        // Bytes are counted even when the reply is not 200.
        queue.put(bytes.length);
        testDuration.stop();

        if(response != 200){
            readServerError(connection);
        }

    }

    private HttpURLConnection createConnection(URL url, String password) throws IOException{
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The header carries the MD5 hex of the time-window password, which is recomputed for each
        // connection from the same password string.
        connection.setRequestProperty("x-password", md5sum(password));
        connection.setUseCaches(true);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

    private String getPassword(){
        String SPEEDTEST_SECRET = context.getResources().getString(R.string.speedtest_secret);
        Integer SPEEDTEST_SECRET_TIME_WINDOW = Integer.parseInt(context.getResources().getString(R.string.speedtest_secret_time_window));
        // The first part is the number of whole time windows since the epoch, so the password
        // changes once per window; for example, a 60-second window makes it change each minute.
        return ((System.currentTimeMillis()/1000)/SPEEDTEST_SECRET_TIME_WINDOW)+" "+SPEEDTEST_SECRET;
    }

    private void readServerError(HttpURLConnection connection){
        try {
            // Returns quietly when the connection has no error stream.
            if (connection.getErrorStream() == null) return;
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            String inputLine;
            String content = "";

            while ((inputLine = in.readLine()) != null) {
                content += inputLine;
            }

            in.close();
            Log.e(TAG, content);
        } catch (IOException e){
            Log.e(TAG, "Exception reading server error " + e.toString());
        }
    }

    private static String md5sum(String str) {
        StringBuilder hexString = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());

            byte byteData[] = md.digest();

            for (byte aByteData : byteData) {
                // Masking with 0xff avoids sign extension, so each byte prints as exactly two
                // lowercase hex digits.
                hexString.append(String.format("%02x", aByteData & 0xff));
            }
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        }
        // Returns an empty string if MD5 is unavailable.
        return hexString.toString();
    }

    private boolean shouldContinue(){
        return !maxTimeExceeded() && !maxSizeExceeded();
    }

    private boolean maxSizeExceeded(){
        return (maxSize != 0 && totalBytes > maxSize);
    }

    private boolean maxTimeExceeded(){
        // Stops when active upload time passes maxDuration or when wall-clock time since
        // notifyTestStart passes three times maxDuration, whichever comes first.
        return testDuration.getDuration() > maxDuration || System.currentTimeMillis() - start > maxDuration*3;
    }

    /**
     * Counts overlapping uploads so that time accumulates only while at least one upload is in
     * progress; duration sums these active stretches across the gaps between them.
     */
    private class StopWatch {
        private long startTime;
        private long stopTime;
        private boolean isRunning;
        private int uploads;
        private long duration=0;

        public StopWatch(){

        }

        public synchronized void start() {
            uploads++;
            if(!isRunning) {
                startTime = System.currentTimeMillis();
                isRunning = true;
            }
        }

        public synchronized void stop()
        {
            // Only the stop that brings the count of running uploads to zero closes the stretch.
            if(isRunning && --uploads == 0) {
                stopTime = System.currentTimeMillis();
                isRunning = false;
                setDuration(startTime, stopTime);
            }
        }

        private void setDuration(long startTime, long stopTime){
            long iterateDuration = stopTime - startTime;
            duration += iterateDuration;
        }

        public synchronized long  getDuration()
        {
            long currentDuration = duration;
            if(isRunning){
                // Includes the open stretch, so readers see the time still growing during an
                // upload.
                currentDuration += System.currentTimeMillis() - startTime;
            }
            return currentDuration;
        }
    }
}
