# Installs the GUI start script of the process server %PSRV_URL% and a desktop shortcut "HORIZON_GUI"
$LauncherHome = if ($env:LAUNCHER_HOME) { $env:LAUNCHER_HOME } else { "$env:USERPROFILE\Horizon\Launcher" }
New-Item -ItemType Directory -Force -Path $LauncherHome | Out-Null
$c = New-Object Net.WebClient
$c.DownloadFile('%PSRV_URL%/api/download/start-gui__BAT__', "$LauncherHome\start-gui__BAT__")
$c.DownloadFile('%PSRV_URL%/api/download/icon.ico', "$LauncherHome\icon.ico")
$s = (New-Object -ComObject WScript.Shell).CreateShortcut([Environment]::GetFolderPath('Desktop') + '\HORIZON_GUI.lnk')
$s.TargetPath = "$LauncherHome\start-gui__BAT__"
$s.IconLocation = "$LauncherHome\icon.ico"
$s.Save()
