/*
 * Checks connectivity by starting a fetch to each of three HTTPS hosts and then polling a shared
 * flag that any successful response sets. checkNetwork blocks its caller while it polls, so it can
 * take up to 30 seconds to return false.
 */
package com.garrolix.libs.android.plugins.utils;

import java.util.concurrent.TimeUnit;

import app.util2.AppUtils;
import app.util2.Logger;

import http.HttpClient;
import http.StringCallback;

public abstract class NetworkChecker
{
    private static final Logger logger = Logger.forTag("PermissionChecker");

    public static boolean isSupported()
    {
        return true;
    }

    /**
     * 测试网络是否可用
     * @return 网络是否可用
     */
    public static boolean checkNetwork()
    {
        // A one-element array lets the anonymous callbacks write the result, since they can only
        // capture effectively final locals.
        final boolean[] networkAvailable = {false};

        final String[] testUrls = {
                "https://www.wechat.com",
                "https://www.google.com",
                "https://developer.huawei.com"
        };

        for(String url:testUrls)
        {
            try
            {
                // Each host gets its own client with 10-second connect and read timeouts.
                HttpClient client = new HttpClient();
                client.setConnectTimeout(10, TimeUnit.SECONDS);
                client.setReadTimeout(10, TimeUnit.SECONDS);

                client.fetch(url, null, new StringCallback()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        networkAvailable[0] = true;
                    }

                    @Override
                    public void fail(int status, String msg, String jsonData)
                    {
                        // One unreachable host is not decisive; the other hosts are still tried
                    }
                });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        long start = System.currentTimeMillis();

        // Wait up to 30 seconds for any host to answer
        while(!networkAvailable[0] && System.currentTimeMillis() - start < 30000)
        {
            // The flag is checked every 200 ms, so the method returns shortly after the first
            // success, or returns false once 30000 ms have passed with none.
            AppUtils.sleep(200);
        }

        return networkAvailable[0];
    }
}
