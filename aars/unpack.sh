#!/usr/bin/env bash
# Unzips each AAR's classes.jar into target/classes and its res/ into target/res/<name>.
set -e
target=$1
mkdir -p "$target/classes" "$target/res"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -p "$aar" classes.jar > "$target/$name-classes.jar"
  unzip -o -q "$target/$name-classes.jar" -d "$target/classes"
  rm -f "$target/$name-classes.jar"
  if unzip -l "$aar" 'res/*' > /dev/null 2>&1; then
    rm -rf "$target/res/$name"
    unzip -o -q "$aar" 'res/*' -d "$target/res/$name"
  fi
done
