@echo off
rem Starts a GUI of the process server %PSRV_URL% (network %NETWORK%). Usage: start-h3.bat [PROCESS_ID]
if "%LAUNCHER_HOME%"=="" set LAUNCHER_HOME=%USERPROFILE%\Horizon\Launcher
if not exist "%LAUNCHER_HOME%" mkdir "%LAUNCHER_HOME%"
powershell -NoProfile -Command "(New-Object Net.WebClient).DownloadFile('%PSRV_URL%/api/download/launcher.jar', '%LAUNCHER_HOME%\launcher.jar')"
set PROCESS_ARG=
if not "%~1"=="" set PROCESS_ARG=-processId %~1
start "" javaw -cp "%LAUNCHER_HOME%\launcher.jar" com.dorsavia.launcher.RemoteLauncher -host %HOST% -port %PORT% -network %NETWORK% -useHttps %USE_HTTPS% -home "%LAUNCHER_HOME%" %PROCESS_ARG%
