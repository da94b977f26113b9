package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.process.ShellFixture;
import com.callazo.stubs.serialdevice.SerialDeviceStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * setup over the serial device stand-in, the port COM7 set to its loopback socket.
 */
class SetupTest {
    private SerialDeviceStandIn device;

    @BeforeEach
    void start() throws Exception {
        File data = new File(ShellFixture.start(), "serial-device.properties");
        Files.write(data.toPath(), ("name=LGE\nbaud=38400\ndatabits=8\nstopbits=1\nparity=0\n"
                + "cmnet.module.2=Module 2: running\n").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, which the COM7 property then points to.
        device = new SerialDeviceStandIn(0, data);
        device.start();
        CJProduct.setProperty("serial.port.COM7", "127.0.0.1:" + device.getPort());
    }

    @AfterEach
    void stop() {
        device.stop();
    }

    @Test
    void setsUpTheIpSettingsOfAModule() throws Exception {
        // initport must come before the other steps, so getip first prints "not set". initlge then
        // stores the address, mask, UDP port and gateway, which getall reads back. close ends the
        // session.
        ShellFixture.Result r = ShellFixture.gsh("setup getports; setup initport COM7; setup getip;"
                + " setup initlge 10.0.0.5:47809 255.255.255.0 10.0.0.1; setup getall; setup reset; setup modstat;"
                + " setup modstat 2; setup close", "");
        assertTrue(r.out.contains("Port=COM7\nSuccessfully initialized port COM7\nIP Address: not set\n"), r.out);
        assertTrue(r.out.contains("IP Address: 10.0.0.5\nSubnet Mask: 255.255.255.0\nUDP Port: 47809\nDefault Gateway: 10.0.0.1\n"), r.out);
        assertTrue(r.out.contains("<e0 6a>: Reset Successful\n"), r.out);
        // Unlike the shell's own lines, these lines of the getall output end with \r\n.
        assertTrue(r.out.contains("Resets: 1\r\nIP address: 10.0.0.5 port 47809\r\nSubnet mask: 255.255.255.0"), r.out);
        assertTrue(r.out.contains("Module 2: running\n"), r.out);
    }

    @Test
    void reportsAnUnknownPortWrongLineSettingsAndBadValues() throws Exception {
        ShellFixture.Result r = ShellFixture.gsh("setup getip; setup initport COM9; setup initport COM7;"
                + " setup initlge 10.0.0.300 255.255.255.0 10.0.0.1; setup modstat 5; setup baud 9600; setup initport COM7; setup getip", "");
        assertTrue(r.out.contains("Exception occured: com.callazo.green.comm.bacnet.SetupException: No serial port is open; use initport first\n"), r.out);
        assertTrue(r.out.contains("No serial port COM9; the ports are [COM7]"), r.out);
        assertTrue(r.out.contains("IP address \"10.0.0.300\" is no IPv4 address"), r.out);
        assertTrue(r.out.contains("The module refused: no module 5 on CMnet"), r.out);
        assertTrue(r.out.trim().endsWith("The module on COM7 does not answer; check the port settings"), r.out);
    }
}
