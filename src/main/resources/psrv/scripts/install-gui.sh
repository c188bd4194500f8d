#!/bin/bash
# Installs the GUI start script of the process server %PSRV_URL% as $LAUNCHER_HOME/start-gui.sh
LAUNCHER_HOME="${LAUNCHER_HOME:-$HOME/Horizon/Launcher}"
mkdir -p "$LAUNCHER_HOME"
curl -sSfk -o "$LAUNCHER_HOME/start-gui.sh" "%PSRV_URL%/api/download/start-gui.sh"
chmod 755 "$LAUNCHER_HOME/start-gui.sh"
echo "Start the GUI with $LAUNCHER_HOME/start-gui.sh"
