/*
 * Points the windows of one multiview output at fixed video sources, as a one-shot task run on its
 * own thread. run() registers a BMDClient listener and connects. The listener's connected callback
 * sends eight input changes, for windows 2 through 9 of multiview 1, and then sets connected.
 * run() polls that flag, removes the listener, disconnects, stops the client's executors and
 * reports through the HSCallBack. The volatile flags are written by the listener callbacks and
 * read by run() and the getters, and onError alone decides between onSuccess and onFail.
 */
package fr.sollafen.blackmagic;

import fr.sollafen.hippsystems.HSCallBack;
import fr.sollafen.hippsystems.HSCallBackResponseBase;
import fr.fenvavio.common.Tools;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class MultiViewChange implements Runnable{
    private BMDClient _client;

    private HSCallBack<HSCallBackResponseBase>  _callback;
    private boolean started = false;
    private volatile boolean finished = false;
    private volatile boolean onError = false;
    private volatile boolean unlocked = true;
    private volatile boolean connected = false;
    private boolean cancelBeforeStartIsAsked = false;


    /**
     * Manual entry point: the first argument overrides the default address and the port is fixed
     * at 9910. The task runs on a new thread while main sleeps 20 s, and both the success and fail
     * callbacks call System.exit, so the process ends as soon as the task reports.
     */
    public static void main (String args[]){

        String _ip = args.length > 0 ? args[0] : "192.168.10.2";
        int _port = 9910;

        try {
            MultiViewChange run = new MultiViewChange (_ip,_port,new HSCallBack<HSCallBackResponseBase>() {
                @Override
                public void onSuccess(HSCallBackResponseBase response) {
                    System.out.println("############ Success " + response.getFailReason());
                    System.exit(0);
                }

                @Override
                public void onFail(HSCallBackResponseBase response) {
                    System.out.println("############ FAIL " + response.getFailReason());
                    System.exit(0);
                }

                @Override
                public void onProgress(HSCallBackResponseBase response) {
                    System.out.println("Progress " + response.getProgress());
                }

                @Override
                public void onStart(HSCallBackResponseBase response) {
                    System.out.println("############ Task Start");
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
     * Only creates the client and stores the callback, and no connection is made until run(); the
     * declared checked exceptions can only come from the BMDClient constructor.
     */
    public MultiViewChange(String ip, int port,  HSCallBack<HSCallBackResponseBase>  callback) throws SocketException, UnknownHostException {
        this._client = new BMDClient (ip,port,null);
        this._callback = callback;
    }

    @Override
    public void run() {
        // The response carries this task as its source and is shared with the listener callbacks,
        // which write failure reasons into it.
        HSCallBackResponseBase response = new HSCallBackResponseBase(this);
        _callback.onStart(response);

        // Multiview 1 is the first argument of every changeMultiViewInput call, and window 9 gets
        // the auxiliary source held in the second constant.
        final int MV_OPERATOR = 1;
        final int CORRESPONDING_AUX_COMMISSAIRE = BMDStatic.VideoSrc.Auxilary_1;

        BMDClient.BMDListener bl = new BMDClient.BMDListener()
        {
            @Override
            public void connected(BMDClient client)    {
                System.out.println("Socket connecté");
                try {
                    // The inputs are sent from the connected callback, so they go out only once
                    // the socket is up; connected is set once they are sent. An IOException skips
                    // the remaining windows and fails the task.
                    client.changeMultiViewInput(MV_OPERATOR,2, BMDStatic.VideoSrc.Input_2);
                    client.changeMultiViewInput(MV_OPERATOR,3, BMDStatic.VideoSrc.Input_3);
                    client.changeMultiViewInput(MV_OPERATOR,4, BMDStatic.VideoSrc.Input_4);
                    client.changeMultiViewInput(MV_OPERATOR,5, BMDStatic.VideoSrc.ME_1_Prog);
                    client.changeMultiViewInput(MV_OPERATOR,6, BMDStatic.VideoSrc.Input_5);
                    client.changeMultiViewInput(MV_OPERATOR,7, BMDStatic.VideoSrc.Input_6);
                    client.changeMultiViewInput(MV_OPERATOR,8, BMDStatic.VideoSrc.Super_Source);
                    client.changeMultiViewInput(MV_OPERATOR,9,CORRESPONDING_AUX_COMMISSAIRE);
                } catch (IOException e) {
                    response.setFailReason(Tools.exceptionToString(e));
                    onError = true;
                    e.printStackTrace();
                }
                connected = true;
            }

            @Override
            public void disconnected(BMDClient client)    {
                System.out.println("Fin du socket");
                if (!finished){
                    response.setFailReason("L'ATEM à été déconnecté durant le transfert");
                    onError = true;
                }
                finished = true;
            }

            @Override
            public void transfertFinished(int transfertId, BMDClient bmdClient) {
                System.out.println("Fin des actions");
                finished = true;
            }

            @Override
            public void transfertError(int transfertId, BMDClient bmdClient) {
                response.setFailReason("L'ATEM à renvoyé une erreur pendant le transfert");
                System.out.println("Erreur");
                onError = true;
                finished = true;
            }


        };



        _client.serialOutput(false);
        // The listener is registered before connect() so that the connected callback, which does
        // the actual work, is in place when the client reports the connection.
        _client.addEventListener(bl);
        _client.connect();

        try
        {
            // Polls up to 1000 × 10 ms, about 10 s, for the connected callback; without it the
            // task fails.
            int timeout = 1000;
            while (timeout > 0 && !connected)
            {
                timeout--;
                Thread.sleep(10);
            }
            // If onError is already set, a callback has already written a fail reason (for example
            // the IOException text), and the timeout message does not overwrite it.
            if (!connected && !onError) {
                onError = true;
                response.setFailReason("Le délai d'attente à expiré");
            }

        }
        catch (InterruptedException e)
        {
            // An interrupt during the poll fails the task with the exception text, and the finally
            // block still releases the client.
            onError=true;
            response.setFailReason(Tools.exceptionToString(e));
            e.printStackTrace();
        } finally {
            _client.remEventListener(bl);//on arrête d'écouter les évènements du client
            try {
                // Both calls share one try, so an IOException from disconnect() skips stopping the
                // executors and is only printed, not reported as a failure.
                _client.disconnect();
                _client.stopAllExecutorService();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The outcome rests only on onError and finished is never awaited. Success therefore means
        // the connection came up within the poll, the eight changes went out without an
        // IOException, and no error callback had fired by this point.
        if (!onError)
            _callback.onSuccess(response);
        else
            _callback.onFail(response);

        System.out.println ("Fin du thread");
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
     * Accessors let other threads read or set the task's flags; finished and onError are volatile,
     * so values written by the listener callbacks are visible to callers.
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
