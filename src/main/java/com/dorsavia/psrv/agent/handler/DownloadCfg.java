/*
 * Answers the GET_ZIPPED_CFG request by building an in-memory zip of a process's configuration,
 * with the process chosen by the request's processId. For a clone, the template's files go in
 * first, then the process's own files and a generated logging.properties. After those come the
 * files of each module instance linked to the process, and then that instance's template files.
 * getZipPath gives each instance file its entry path.
 */
package com.dorsavia.psrv.agent.handler;

import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.agent.BusAgentManager;
import com.dorsavia.psrv.repo.CSUtil;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.LogLevels;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.util.LoggingUtil;

import java.util.Collection;
import java.util.Map;

public class DownloadCfg extends Command<BusAgentManager> {


    private static final String RUN_DIR_PREFIX = "RUN_DIR/";
    private static final Log log = Logging.get(DownloadCfg.class);

    public DownloadCfg(BusAgentManager agent){
        super(agent, "GET_ZIPPED_CFG", CSConst.REQ_GET_ZIPPED_CFG);
        useCustomSerialization = true;
    }

    @Override
    protected byte[] query0(Object m) throws Exception {

        @SuppressWarnings("unchecked")
        Map<String,String> req = (Map<String, String>) m;

        Environment env = this.parent.srv.getEnvironment();
        Process p = env.getProcess(req.get("processId"));

        return zipConfig(env, p);
    }

    public static byte[] zipConfig(Environment env, Process p) throws Exception{

        Zipper zip = new Zipper();

        // A CONTAINER_BACKUP is swapped for the process found through getMainId, so the main
        // process's files are zipped instead.
        if(p.getType() == ProcessType.CONTAINER_BACKUP){
            p = env.getProcess(p.getMainId());
        }

        // template files first, then the process' own files
        if(p.getType().isClone()){
            Process template = CSUtil.getTemplate(env, p);
            for(String file : template.getFiles()){
                zip.addBytes(file, template.getFileManager().open(file));
            }
        }

        for(String file : p.getFiles()){
            zip.addBytes(file, p.getFileManager().open(file));
        }

        LogLevels logLevels = p.getLogLevels();
        zip.addBytes("logging.properties", LoggingUtil.toLoggingProperties(logLevels));

        Collection<EnvInstance> instances = env.getModuleInstances(p.getId(), true, false);

        for(EnvInstance instance : instances){
            for(String file : instance.getFiles()){
                zip.addBytes(getZipPath(file, instance.getId()), instance.getFileManager().open(file));
            }
            ModuleInstance i = CSUtil.getTemplate(env, env, env.getRepository(), instance);
            if(i != null){
                for(String file : i.getFiles()){
                    String path = getZipPath(file, instance.getId());
                    // Instance files were added first and claim their paths, so a template file at
                    // the same path fails canAdd and is only logged. Adding template files before
                    // instance files would let the template win.
                    if(zip.canAdd(path)){
                        zip.addBytes(path, i.getFileManager().open(file));
                    }else{
                        if(log.isDebugEnabled()){
                            log.debug("File %s from template of %s is overridden in env",
                                    file, instance.getId());
                        }
                    }
                }
            }
        }

        // The zipper is closed before toByteArray so the returned bytes hold the finished archive.
        zip.close();
        return zip.toByteArray();
    }

    /**
     * A RUN_DIR/ prefix is stripped so the file lands at the zip root; any other file is put under
     * the instance id. For example, RUN_DIR/conf/a.xml becomes conf/a.xml, while conf/a.xml of
     * instance m1 becomes m1/conf/a.xml.
     */
    public static String getZipPath(String file, String instanceId) {
        String path;
        if(file.startsWith(RUN_DIR_PREFIX)){
            path = file.substring(RUN_DIR_PREFIX.length());
        }else{
            path = instanceId + '/' + file;
        }
        return path;
    }
}
