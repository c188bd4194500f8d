#!/bin/bash
# Installs and starts an agent of the process server %PSRV_URL%.
# Usage: curl -s %PSRV_URL%/api/install-agent.sh | bash -s [AGENT_HOME]
set -e
AGENT_HOME="${1:-$HOME/Horizon/Agent}"
mkdir -p "$AGENT_HOME/var/jars"
curl -sSfk -o "$AGENT_HOME/var/jars/agent.jar" "%PSRV_URL%/api/download/agent.jar"
curl -sSfk -o "$AGENT_HOME/var/agent" "%PSRV_URL%/api/download/agent.sh"
chmod 755 "$AGENT_HOME/var/agent"
"$AGENT_HOME/var/agent" start
