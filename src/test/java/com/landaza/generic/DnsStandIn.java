/*
 * Runs dnsmasq as a child process that shares the test's console, waits until its port accepts
 * connections, then kills it when the rule ends.
 */
package com.landaza.generic;

import java.io.IOException;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/** Starts the DNS stand-in of stubs/dnsmasq.conf before a test class and stops it afterwards. */
public class DnsStandIn extends ExternalResource {
    private Process dnsmasq;

    @Override
    protected void before() throws Exception {
        dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "--keep-in-foreground", "--conf-file=stubs/dnsmasq.conf")
                .inheritIO().start();
        // dns.server must be host:port; a missing property or colon fails here.
        String[] server = System.getProperty("dns.server").split(":");
        // Up to 50 TCP connects 100 ms apart, about 5 seconds, before giving up.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket(server[0], Integer.parseInt(server[1]))) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("dnsmasq did not start");
    }

    @Override
    protected void after() {
        dnsmasq.destroy();
        // Waiting for exit keeps dnsmasq from outliving the test class.
        dnsmasq.onExit().join();
    }
}
