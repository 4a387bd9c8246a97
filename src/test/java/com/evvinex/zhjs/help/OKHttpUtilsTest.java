/*
 * Sends three uploads through OKHttpUtils and checks that each reports its failure text when the
 * host answers with a page that is not JSON. Every callback pushes its outcome into one blocking
 * queue, and the test polls the queue after each call. The asserts therefore see the results in
 * call order even when replies arrive on other threads.
 */
package com.evvinex.zhjs.help;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OKHttpUtilsTest
{
    /** The stub serves no page on this host and answers with its plain-text 404 page: each upload reports a failure. */
    @Test
    public void aReplyThatIsNoJsonIsAFailure() throws Exception
    {
        // A thread-safe queue, because the callbacks may run off the test thread.
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        OKHttpUtils.OnAttendListener upload = new OKHttpUtils.OnAttendListener()
        {
            @Override
            public void onSuccess(String result)
            {
                results.add("success");
            }

            @Override
            public void onFailed(String msg)
            {
                results.add(msg);
            }
        };
        OKHttpUtils http = new OKHttpUtils();
        http.uploadContractWorkerFace("con-key-001", "2001", "face", upload);
        // poll waits up to 20 seconds and returns null on timeout, which fails the assert just as
        // a "success" entry would.
        assertEquals("上传失败", results.poll(20, TimeUnit.SECONDS));
        http.uploadOwnFace("wk-key-001", "worker", "face", upload);
        assertEquals("上传失败", results.poll(20, TimeUnit.SECONDS));
        // Clock-in uses a different listener type, OnListenerRequest, but feeds the same queue.
        // Its failure text "打卡失败" differs from the uploads' "上传失败".
        http.doUploadClockInfo("wk-key-001", "worker", 1, "2001", 1, 1L, 1, 0.9f, "face", 30.0, 120.0, new OKHttpUtils.OnListenerRequest()
        {
            @Override
            public void onFailed(String msg)
            {
                results.add(msg);
            }

            @Override
            public void onSuccess(String data)
            {
                results.add("success");
            }
        });
        assertEquals("打卡失败", results.poll(20, TimeUnit.SECONDS));
    }
}
