/*
 * Stand-in for the card-reader SDK's retry task (com.cyrelio.sdk.RetryTask), not in the tree and not served by
 * any registry. Posted when a reader step gets no answer; it hands KaerReadClient the "no answer" case of
 * handleDataWithCB (no request bytes).
 */
package com.cyrelio.sdk;

public class RetryTask implements Runnable
{
    private final KaerReadClient client;

    public RetryTask(KaerReadClient client)
    {
        this.client = client;
    }

    @Override
    public void run()
    {
        client.handleDataWithCB(null, null);
    }
}
