#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path, and runs
# Debian's aapt once to make R (for the app and every library package) and the resource apk that
# Robolectric reads.
set -euo pipefail
t=target
classes=$t/classes; tclasses=$t/test-classes; rdir=$t/generated-sources/r
mkdir -p "$classes" "$tclasses" "$rdir" "$tclasses/com/android/tools"
res=(); pkgs=()
for kind in main test; do
  dest=$classes; [ $kind = test ] && dest=$tclasses
  for aar in "$t"/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? = 11 ]; }
      for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && { unzip -qo "$jar" -d "$dest" -x 'META-INF/*' || [ $? = 11 ]; }; done
    fi
    [ $kind = main ] || continue
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      case "$(basename "$aar")" in androidx.*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J "$rdir" --extra-packages "$extra" -F "$t/resources.apk"
cat > "$tclasses/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$t/resources.apk
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.sybelor.app
PROPS
