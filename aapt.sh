#!/usr/bin/env bash
# Build step run by the pom: unpacks the AARs that Maven copied, puts each one's classes.jar where
# the compiler (target/classes) or the tests (target/test-classes) find it, and links src/main/res
# with the res/ of every main AAR in one run of Debian's aapt: R.java for the app and for each
# library package, and the resource apk that Robolectric reads.
set -e
cd "$( dirname "$0" )"
base=$PWD/target
res=()
packages=()
unpack() {   # unpack AAR-FILE CLASSES-DIR
   rm -rf "${1%.aar}" && mkdir -p "${1%.aar}" "$2"
   ( cd "${1%.aar}" && jar xf "$1" ) && ( cd "$2" && jar xf "${1%.aar}/classes.jar" )
}
for aar in "$base"/aars/*.aar; do
   unpack "$aar" "$base/classes"
   if [ -d "${aar%.aar}/res" ]; then res+=( -S "${aar%.aar}/res" ); fi
   packages+=( "$( sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar%.aar}/AndroidManifest.xml" | head -n 1 )" )
done
for aar in "$base"/test-aars/*.aar; do
   unpack "$aar" "$base/test-classes"
done
mkdir -p "$base/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
   -I /usr/share/android-framework-res/framework-res.apk -J "$base/generated-sources/r" \
   -F "$base/resources.apk" --extra-packages "$( IFS=:; echo "${packages[*]}" )"
