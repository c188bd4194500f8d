/*
 * Declares the TCP link settings as constants on an interface, so any class can reach them through
 * DPI. Each one is built with a PropertyInfo.PIB chain that sets its key, its type (bool, integer,
 * str or path), an optional default from def(), and a description.
 */
package com.dorsavia.netutils.tcp;

import com.dorsavia.util.PropertyInfo;

/**
 * Property definitions for TCP links.
 */
public interface DPI
{
    /**
     * Defaults to true, so Nagle's algorithm stays disabled unless the property is set to false.
     */
    PropertyInfo TCP_NODELAY = PropertyInfo.PIB.bool("tcp.noDelay", true).desc("If true, disables the OS Nagle algorithm (good for latency, bad for throughput).");

    /**
     * No def() is given, so this declaration supplies no default size.
     */
    PropertyInfo TCP_SEND_BUFSIZE = PropertyInfo.PIB.integer("tcp.sendBufferSize").desc("The size of the TCP send buffer size");

    PropertyInfo TCP_RECV_BUFSIZE = PropertyInfo.PIB.integer("tcp.recvBufferSize").desc("The size of the TCP receive buffer size");

    /**
     * The default is written as the duration string "10m", even though the builder is integer().
     */
    PropertyInfo TCP_RECV_TIMEOUT = PropertyInfo.PIB.integer("tcp.recvTimeout").def("10m").desc("Specifies the SO_TIMEOUT to set on the TCP socket (it will be closed if no data is received for this duration). Can be customized to fail earlier (eg. 30s, 5m, ...). Set 0 to disable.");

    /**
     * The default of -1 is not strictly positive, so the connect timeout is off unless it is
     * configured.
     */
    PropertyInfo TCP_CONNECT_TIMEOUT = PropertyInfo.PIB.integer("tcp.connectTimeout").def("-1").desc("Specifies the maximum time to wait on TCP socket " + "connect() (it will fail if the connection does not succeed in " + "this time). Set a strictly positive duration to enable (eg. 250ms, 1s, ...).");

    /**
     * Input capture is off by default; the prefix and gzip entries that follow only matter once it
     * is enabled.
     */
    PropertyInfo CAPTURE_INPUT_ENABLED = PropertyInfo.PIB.bool("capture.input", false).desc("Specifies whether received data must be captured in a binary file.");

    PropertyInfo CAPTURE_INPUT_PREFIX = PropertyInfo.PIB.str("capture.input.prefix").desc("Specifies the prefix of the input capture file name.").def("captureIn");

    /**
     * Defaults to true, so captured input is compressed unless this is turned off.
     */
    PropertyInfo CAPTURE_INPUT_GZIP = PropertyInfo.PIB.bool("capture.input.gzip", true).desc("Specifies whether captured received data must be compressed.");

    PropertyInfo CAPTURE_OUTPUT_ENABLED = PropertyInfo.PIB.bool("capture.output", false).desc("Specifies whether sent data must be captured in a binary file.");

    PropertyInfo CAPTURE_OUTPUT_PREFIX = PropertyInfo.PIB.str("capture.output.prefix").desc("Specifies the prefix of the output capture file name.").def("captureOut");

    PropertyInfo CAPTURE_OUTPUT_GZIP = PropertyInfo.PIB.bool("capture.output.gzip", true).desc("Specifies whether captured sent data must be compressed.");

    /**
     * Declared with path() and no default.
     */
    PropertyInfo _SAVE_DIR = PropertyInfo.PIB.path("saveDir").desc("Specifies in which directory capture files must be generated.");

    /**
     * The default buffer is 900000.
     */
    PropertyInfo CAPTURE_BUFFER_SIZE = PropertyInfo.PIB.integer("capture.bufferSize").def("900000").desc("Specifies the size of the shared buffer used when writing captured " + "data on the filesystem. It needs to be big enough in order not to " + "slow down the system.");

    /**
     * No effect
     */
    @Deprecated
    PropertyInfo USE_NEW_BUFFER_IMPL = PropertyInfo.PIB.bool("useNewBufferImpl", true).desc("This property is no longer used.").deprecated();

    /**
     * choice() limits the accepted values to the two listed names; AsyncBuffer3 is the default.
     */
    PropertyInfo ASYNC_BUFFER_IMPL = PropertyInfo.PIB.str("asyncBufferImpl").def("AsyncBuffer3").desc("Specifies the async buffer implementation to use").choice("AsyncBuffer2", "AsyncBuffer3").sysdef();

    /**
     * A default of 4096 caps the pending packets.
     */
    PropertyInfo ASYNC_BUFFER_MAX_PACKETS = PropertyInfo.PIB.integer("asyncBuffer.maxPackets").def("4096").desc("Maximum number of pending packets in AsyncBuffer3");

    /**
     * alias() also accepts the key sharedBufSize; the default is 2000000.
     */
    PropertyInfo SHARED_BUFSIZE = PropertyInfo.PIB.integer("bufferSize").alias("sharedBufSize")
            .desc("Specifies the size of " + "the internal buffer in which data is read before processing. A " + "sufficiently big buffer helps improving performance in concurrent mode " + "and can prevent the server from disconnecting the client after a " + "message burst.")
            .def("2000000");
}
