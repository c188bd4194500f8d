#!/bin/bash
# Starts a GUI of the process server %PSRV_URL% (network %NETWORK%). Usage: start-gui.sh [PROCESS_ID]
LAUNCHER_HOME="${LAUNCHER_HOME:-$HOME/Horizon/Launcher}"
mkdir -p "$LAUNCHER_HOME"
curl -sSfk -o "$LAUNCHER_HOME/launcher.jar" "%PSRV_URL%/api/download/launcher.jar" || [ -f "$LAUNCHER_HOME/launcher.jar" ] || exit 1
ARGS=(-host %HOST% -port %PORT% -network %NETWORK% -useHttps %USE_HTTPS% -home "$LAUNCHER_HOME")
[ -n "$1" ] && ARGS+=(-processId "$1")
exec "${JAVA:-java}" -cp "$LAUNCHER_HOME/launcher.jar" com.dorsavia.launcher.RemoteLauncher "${ARGS[@]}"
