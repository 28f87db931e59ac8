/*
 * Uploads one image into a numbered media slot, as a one-shot task on its own thread. run() first
 * converts the image to 1920x1080 data with an MD5 digest, then connects a BMDClient, subscribes
 * to its media lock map and requests the lock for store 0. The lock map listener calls
 * sendDataToSwitcher once it sees store 0 put as false, and the client listener marks the transfer
 * finished or failed. run() polls these shared volatile flags in timed loops, releases the slot,
 * detaches both listeners, disconnects, and lets onError choose between onSuccess and onFail.
 */
package fr.sollafen.blackmagic;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import fr.fenvavio.common.Tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Date;

import javax.imageio.ImageIO;

public class UploadImageRunnable implements Runnable {
    private BMDClient _client;
    private BufferedImage _image;
    private byte[] _data = null;
    private byte[] _md5 = null;

    private HSCallBack<HSCallBackResponseBase>  _callback;
    private int _imageId;
    private int _transferId;
    private boolean started = false;
    private volatile boolean finished = false;
    private volatile boolean onError = false;
    private volatile boolean unlocked = true;
    private volatile boolean cancelBeforeStartIsAsked = false;
    private volatile boolean connected = false;

    /**
     * Manual entry point: optional arguments give the address and the image file, while image slot
     * 1 and transfer id 54233 are fixed. The success and fail callbacks end the process with
     * System.exit.
     */
    public static void main (String args[]){

        String _ip = args.length > 0 ? args[0] : "192.168.10.2";
        int _port = 9910;
        String path = args.length > 1 ? args[1] : "/Users/jdoe/Developments/example-repo/image_racelist.png";

        try {
            UploadImageRunnable run = new UploadImageRunnable (_ip,_port,ImageIO.read(new File(path)),1,54233,new HSCallBack<HSCallBackResponseBase>() {
                @Override
                public void onSuccess(HSCallBackResponseBase response) {
                    System.out.println("############ Success Upload " + response.getFailReason());
                    System.exit(0);
                }

                @Override
                public void onFail(HSCallBackResponseBase response) {
                    System.out.println("############ FAIL Upload " + response.getFailReason());
                    System.exit(0);
                }

                @Override
                public void onProgress(HSCallBackResponseBase response) {
                    System.out.println("Progress " + response.getProgress());
                }

                @Override
                public void onStart(HSCallBackResponseBase response) {
                    System.out.println("############ Task ImageUpload DemoPanel Start");
                }
            });
            Thread t = new Thread(run);
            t.start();
            Thread.sleep(20000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stores the image without preparing it, since conversion and hashing wait until run(); the
     * declared exceptions can only come from the BMDClient constructor.
     */
    public UploadImageRunnable(String ip, int port, BufferedImage image, int imageId, int transferId, HSCallBack<HSCallBackResponseBase>  callback) throws SocketException, UnknownHostException {
        this._client = new BMDClient (ip,port,null);
        this._image = image;
        this._imageId = imageId;
        this._transferId = transferId;
        this._callback = callback;
    }

    /**
     * Fills _data and _md5 and returns true only when both are non-empty. An exception is printed
     * and its text written to the response, but run() then overwrites that reason with its own
     * message.
     */
    private boolean prepareImage(HSCallBackResponseBase response) {
        boolean retour = true;
        try {
            System.out.println("End of Load image -> prepare");
            this._data = BMDStatic.prepImageForSwitcher(this._image, 1920, 1080);
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(_data);
            this._md5 = md.digest();
            System.out.println("End of prepare");
        }catch (Exception e){
            e.printStackTrace();
            response.setFailReason(Tools.exceptionToString(e));
            retour = false;
        }
        if (!retour || _data == null || _data.length <= 0||_md5 == null || _md5.length <= 0)
            return false;
        return true;
    }

    @Override
    public void run() {
        // Store 0 is both the key watched in the lock map and the first argument of
        // aquireMediaLock.
        final int storeId = 0;

        final HSCallBackResponseBase response = new HSCallBackResponseBase (this);
        _callback.onStart(response);

        response.setTaskTitle("Upload n°" + _transferId +" Image n°" + _imageId + " (" + new Date() + ")");
        // A cancel seen here returns after onStart but before preparing or connecting, and neither
        // onSuccess nor onFail is called.
        if (cancelBeforeStartIsAsked) {
            System.out.println("/!\\ TRANSFERT "+_transferId + " is CANCELLED" + " /!\\");
            return;
        }
        if (!prepareImage(response)){
            System.err.println("Error");
            response.setFailReason("Can't prepare image");
            _callback.onFail(response);
            return;
        }

        ObservableConcurrentHashMap.OnEventListener<Integer, Boolean>  oel = new ObservableConcurrentHashMap.OnEventListener<Integer, Boolean>() {
            @Override
            public void onRemove(ObservableConcurrentHashMap<Integer, Boolean> map, Integer key, Boolean value) {}

            @Override
            public void onClear(ObservableConcurrentHashMap<Integer, Boolean> map) {}
            @Override
            public void onPut(ObservableConcurrentHashMap<Integer, Boolean> map, Integer key, Boolean value) {
                // The first false value for store 0 starts the upload and sets started, so later
                // false values do not send again. A send exception raises onError but not
                // finished, so the wait below runs until it ends in another way.
                if (key == storeId && !value &&!started) {
                    System.out.println("TRANSFERT "+_transferId +" - Store " + key + " is " + (value ? "locked" : "unlocked"));
                    System.out.println("TRANSFERT "+_transferId +" - Debut du tranfert de l'image vers le slot " + _imageId);
                    started = true;
                    try {
                        _client.sendDataToSwitcher(key, _imageId, _transferId, "Image", _data, _md5);
                    } catch (Exception e) {
                        onError = true;
                        e.printStackTrace();
                    }
                }
                else if (key == storeId && value){
                    // A true value for store 0 clears unlocked, which ends the main wait loop
                    // below even if the transfer has not finished.
                    System.out.println("TRANSFERT "+_transferId +" - Lock" );
                    unlocked = false;
                }
            }
        };

        BMDClient.BMDListener bl = new BMDClient.BMDListener()
        {

            @Override
            public void connected(BMDClient client) {
                System.out.println("TRANSFERT "+_transferId +" - Socket connecté");
                connected = true;
            }

            @Override
            public void disconnected(BMDClient client) {
                System.out.println("TRANSFERT "+_transferId +" - Fin du socket");
                if (!finished){
                    response.setFailReason("L'ATEM à été déconnecté durant le transfert");
                    onError = true;
                }
                finished = true;
            }

            @Override
            public void transfertFinished(int transfertId, BMDClient bmdClient) {
                System.out.println("TRANSFERT "+_transferId +" - Fin du transfert");
                // Only a completion event whose id matches _transferId counts, so events for other
                // transfers on the client are ignored.
                if (_transferId == transfertId)
                    finished = true;
            }

            @Override
            public void transfertError(int transfertId, BMDClient bmdClient) {
                // The fail reason is written before the id check, while onError and finished
                // change only for a matching id.
                response.setFailReason("L'ATEM à renvoyé une erreur pendant le transfert");
                System.out.println("TRANSFERT "+_transferId +" - Erreur transfert");
                if (_transferId == transfertId) {
                    onError = true;
                    finished = true;
                }
            }


        };

        _client.serialOutput(false);

        _client.addEventListener(bl);//On commence a écouter la connexion socket client
        _client.connect();

        try
        {
            // The result of this roughly 10 s connect poll is not checked, and the lock request
            // below is sent whether or not connected was set.
            int timeout = 1000;
            while (timeout > 0 && !connected)
            {
                timeout--;
                Thread.sleep(10);
            }
            // The lock map listener is attached before the lock is requested, so the resulting
            // entry for store 0 reaches onPut.
            _client.getMediaLocks().addOnEventListener(oel);//on ecoute la modif du bmdClient sur la lockmap
            _client.aquireMediaLock(storeId, _imageId);//on demande le verrou du slot sur lequel on souhaite uploader
            timeout = 3000;//on relance le timer puis on attend soit la fin du transfert soit l'expiration (30sec)
            // The loop waits up to 3000 × 10 ms (about 30 s) and stops early when finished is set
            // or when a true lock value clears unlocked.
            while (timeout > 0 && !finished && unlocked)
            {
                timeout--;
                Thread.sleep(10);
            }
            if (!finished) {
                onError = true;
                // timeout here counts the 10 ms ticks that are left, so after a full expiry the
                // message reads Timeout 0.
                response.setFailReason("Le délai d'attente à expiré - Lock = " + unlocked + " Timeout " + timeout + "s");
            }
            // The slot lock is released on success and on timeout alike; only an exception thrown
            // earlier in the try skips it.
            _client.unlockMediaLock(_imageId);//On ouvre le slot d'upload
            if (!onError) {//si tout c'est bien passé
                // The loop runs only while unlocked is false, so if no true lock value was ever
                // seen it exits at once.
                timeout = 400;//on attend encore au plus 4s que le slot soit libéré
                while (timeout > 0 && !unlocked) {
                    timeout--;
                    Thread.sleep(10);
                }
            }

        }
        catch (IOException e)
        {
            onError = true;
            response.setFailReason(Tools.exceptionToString(e));
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            onError = true;
            response.setFailReason(Tools.exceptionToString(e));
            e.printStackTrace();
        } finally {
            // Cleanup runs on every path after the prepare step and detaches both listeners before
            // disconnecting. An IOException from disconnect() skips stopAllExecutorService() and
            // is only printed.
            _client.getMediaLocks().remOnEventListener(oel);//on arrête d'écouter la lockmap
            _client.remEventListener(bl);
            try {
                _client.disconnect();
                _client.stopAllExecutorService();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only onError picks the callback, so a send exception inside onPut also ends in onFail,
        // with whatever reason the response last held.
        if (!onError)
            _callback.onSuccess(response);
        else
            _callback.onFail(response);

        System.out.println ("TRANSFERT "+_transferId +" - Fin du thread");
    }

    ///////////////////////////////////////////////////////////////////
    //////////////////////////GETTER SETTER////////////////////////////
    ///////////////////////////////////////////////////////////////////

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Accessors let other threads read or set the flags that run() polls. Setting finished, or
     * clearing unlocked, from outside ends the main wait loop early.
     */
    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isOnError() {
        return onError;
    }

    public void setOnError(boolean onError) {
        this.onError = onError;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public boolean isCancelBeforeStartIsAsked() {
        return cancelBeforeStartIsAsked;
    }

    public void cancelBeforeUploadIsAsked() {
        this.cancelBeforeStartIsAsked =true;
    }
}
