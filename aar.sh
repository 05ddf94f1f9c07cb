#!/usr/bin/env bash
# Run by Maven before compiling: the .aar packages copied into target/aar are unpacked, their
# classes go into target/classes, and their resources are compiled with the app's into
# target/app.apk (read by Robolectric), with an R class for the app and each package.
set -e
cd target
mkdir -p classes r
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
    # support-compat's resources clash with androidx.core's, and its classes need none
    if [ -d "$dir/res" ] && [ "$dir" != aar/support-compat ]; then
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F app.apk
javac -nowarn -d classes $(find r -name '*.java')
