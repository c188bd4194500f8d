#!/bin/bash
# Agent start script, installed as <agent home>/var/agent. Usage: agent start|stop|restart|status|check
VAR="$(cd "$(dirname "$0")" && pwd)"
AGENT_HOME="$(dirname "$VAR")"
JAVA="${JAVA:-java}"
PID_FILE="$VAR/agent.pid"
running() { [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }
start() {
  if running; then echo "Agent already running (pid $(cat "$PID_FILE"))"; return 0; fi
  mkdir -p "$AGENT_HOME/logs"
  HTTPS=""; [ "%USE_HTTPS%" = "true" ] && HTTPS="-useHttps"
  nohup "$JAVA" $JAVA_OPTS -cp "$VAR/jars/agent.jar" com.dorsavia.fmk2.agent.AgentLauncher \
    -host %HOST% -port %PORT% -home "$AGENT_HOME" $HTTPS $AGENT_ARGS > "$AGENT_HOME/logs/agent-console.log" 2>&1 < /dev/null &
  echo $! > "$PID_FILE"
  echo "Agent started (pid $!)"
}
stop() {
  if running; then
    PID=$(cat "$PID_FILE"); kill "$PID"
    for i in $(seq 30); do kill -0 "$PID" 2>/dev/null || break; sleep 1; done
    kill -9 "$PID" 2>/dev/null
    echo "Agent stopped"
  else
    echo "Agent not running"
  fi
  rm -f "$PID_FILE"
}
case "$1" in
  start) start ;;
  stop) stop ;;
  restart) stop; start ;;
  status) if running; then echo "Agent running (pid $(cat "$PID_FILE"))"; else echo "Agent not running"; exit 1; fi ;;
  check) running || start ;;
  *) echo "Usage: $0 start|stop|restart|status|check"; exit 1 ;;
esac
