/*
 * Runs commands and uploads files over one JSch session, opening a fresh channel for each
 * operation and disconnecting it afterwards. The connection pool can swap the session when it
 * drops. exec formats a command, waits for the remote side to close the channel, and returns the
 * combined output, or throws when the exit status is non-zero.
 */
package com.dorsavia.psrv.util.ssh;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class SshHelper {
    private static final Log log = Logging.get(SshHelper.class);

    private Session session;

    public SshHelper(Session session) {
        this.session = session;
    }

    public ChannelExec createExecChannel() throws Exception {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        // Callers that use this channel directly get remote stderr on the process's System.err;
        // exec replaces it.
        channel.setErrStream(System.err);
        // Agent forwarding lets the remote command use the local agent's keys, for example for an
        // onward ssh or git call.
        channel.setAgentForwarding(true);
        return channel;
    }

    public ChannelSftp createSftpChannel() throws Exception {
        ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
        channel.setAgentForwarding(true);
        return channel;
    }

    public String exec(String format, Object... args) throws Exception {
        String command = String.format(format, args);

        log.info("Running SSH command on %s: %s", session.getHost(), command);

        ChannelExec channel = createExecChannel();
        channel.setCommand(command);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        channel.setOutputStream(bout);
        // Pointing stderr at the same buffer interleaves both streams into the returned text and
        // into any ExecException.
        channel.setErrStream(bout);
        channel.connect();
        String output;
        try {
            // Polls every 100 ms until the remote side closes the channel. There is no time limit, so a
            // command that never ends blocks this thread.
            while (!channel.isClosed()) {
                Thread.sleep(100);
            }

            // The bytes are decoded with the platform default charset.
            output = new String(bout.toByteArray());
            if (log.isDebugEnabled()) {
                log.debug("Got output:\n%s", output);
            }
        } finally {
            channel.disconnect();
        }

        // Example: a remote grep that matches nothing exits with 1, so the caller gets an
        // ExecException carrying the output instead of a return value.
        if (channel.getExitStatus() != 0) {
            throw new ExecException("Command exited with status " + channel.getExitStatus(), output);
        }

        return output;
    }

    public void uploadFile(File file, String fullPath) throws Exception {
        ChannelSftp channel = createSftpChannel();
        channel.connect();
        try {
            // OVERWRITE replaces any existing remote file; fullPath must include the file name.
            channel.put(file.getAbsolutePath(), fullPath, ChannelSftp.OVERWRITE);
        } finally {
            channel.disconnect();
        }

    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }
}
