# Starts a GUI of the process server %PSRV_URL% (network %NETWORK%). Usage: start-gui.ps1 [PROCESS_ID]
$LauncherHome = if ($env:LAUNCHER_HOME) { $env:LAUNCHER_HOME } else { "$env:USERPROFILE\Horizon\Launcher" }
New-Item -ItemType Directory -Force -Path $LauncherHome | Out-Null
(New-Object Net.WebClient).DownloadFile('%PSRV_URL%/api/download/launcher.jar', "$LauncherHome\launcher.jar")
$Arguments = @('-cp', "$LauncherHome\launcher.jar", 'com.dorsavia.launcher.RemoteLauncher', '-host', '%HOST%', '-port', '%PORT%', '-network', '%NETWORK%', '-useHttps', '%USE_HTTPS%', '-home', $LauncherHome)
if ($args.Count -gt 0) { $Arguments += @('-processId', $args[0]) }
Start-Process javaw -ArgumentList $Arguments
