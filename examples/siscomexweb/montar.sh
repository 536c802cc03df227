#!/bin/sh
# Builds <workspace>/Gerado/<example>.zip from an example folder here: each subfolder becomes
# a child zip (its ini and the files it sends), as the ERP leaves them for the robot.
# Use: examples/siscomexweb/montar.sh examples/siscomexweb/ENV_DI_TXT <workspace>
set -e
exemplo=$(cd "$1" && pwd)
mkdir -p "$2/Gerado"
gerado=$(cd "$2/Gerado" && pwd)
nome=$(basename "$exemplo")
filhos=$(mktemp -d)
for filho in "$exemplo"/*/; do
    jar --create --no-manifest --file "$filhos/$(basename "$filho").zip" -C "$filho" .
done
rm -f "$gerado/$nome.zip"
jar --create --no-manifest --file "$gerado/$nome.zip" -C "$filhos" .
rm -rf "$filhos"
echo "$gerado/$nome.zip"
