#!/bin/sh
# Installs Debian's Chromium and its driver where they are missing and puts the driver into WebDriverManager's
# cache, since WebDriverManager cannot download drivers here; then runs the command it is given, if any.
command -v chromedriver >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq chromium chromium-driver >/dev/null; } || exit 1
WDM_CHROMEDRIVERVERSION=$(chromedriver --version | cut -d' ' -f2)
case $(uname -m) in aarch64|arm64) arch=linux-arm64 ;; *) arch=linux64 ;; esac
mkdir -p ~/.cache/selenium/chromedriver/$arch/$WDM_CHROMEDRIVERVERSION
cp /usr/bin/chromedriver ~/.cache/selenium/chromedriver/$arch/$WDM_CHROMEDRIVERVERSION/
export WDM_CHROMEDRIVERVERSION
[ $# -eq 0 ] || exec "$@"
