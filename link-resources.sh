#!/bin/bash
# Links src/main/res with the ids of the committed R.java, for Robolectric (target/resources.ap_).
set -e
cd "$(dirname "$0")"
mkdir -p target
awk '/public static final class/ {t=$5} /=0x7f/ {split($5,a,"="); gsub(";","",a[2]);
     print "com.welderen.yhh:" t "/" a[1] " = " a[2]}' src/main/java/com/welderen/yhh/R.java > target/ids.txt
rm -f target/res.zip
aapt2 compile --dir src/main/res -o target/res.zip
aapt2 link -o target/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
	--manifest src/main/AndroidManifest.xml --stable-ids target/ids.txt target/res.zip
