@echo off
rem Installs the GUI start script of the process server %PSRV_URL% and a desktop shortcut "HORIZON_GUI"
if "%LAUNCHER_HOME%"=="" set LAUNCHER_HOME=%USERPROFILE%\Horizon\Launcher
if not exist "%LAUNCHER_HOME%" mkdir "%LAUNCHER_HOME%"
powershell -NoProfile -Command "$c=New-Object Net.WebClient; $c.DownloadFile('%PSRV_URL%/api/download/start-gui__BAT__', '%LAUNCHER_HOME%\start-gui__BAT__'); $c.DownloadFile('%PSRV_URL%/api/download/icon.ico', '%LAUNCHER_HOME%\icon.ico'); $s=(New-Object -ComObject WScript.Shell).CreateShortcut([Environment]::GetFolderPath('Desktop')+'\HORIZON_GUI.lnk'); $s.TargetPath='%LAUNCHER_HOME%\start-gui__BAT__'; $s.IconLocation='%LAUNCHER_HOME%\icon.ico'; $s.Save()"
