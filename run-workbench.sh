#!/bin/bash
# Starts an Eclipse IDE workbench, assembled from Maven Central jars, with the plug-in and the stand-in bundle.
# usage: ./run-workbench.sh [workspace-dir] [more Eclipse arguments]
# Build the two bundles first (mvn -B package -DskipTests). With no workspace a fresh one is made under run/.
# With no $DISPLAY it runs under Xvfb. Everything generated goes to run/.
set -e
cd "$(dirname "$0")"; H=$PWD; R=$H/run
JDK=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
BUNDLES="$H/bundle/target/com.ibm.cics.core.connections-1.0.0.jar $H/stubs/target/com.ibm.cics.core.comm-1.0.0.jar"
for b in $BUNDLES; do [ -f "$b" ] || { echo "missing $b: run mvn -B package -DskipTests first" >&2; exit 1; }; done

# 1. the platform jars (again when a pom has changed)
if [ ! "$R/plugins" -nt pom.xml ] || [ ! "$R/plugins" -nt workbench/pom.xml ]; then
	rm -rf "$R/plugins" "$R/extra"
	JAVA_HOME=$JDK mvn -B -q -f workbench/pom.xml dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$R/plugins"
fi

# 2. batik from Maven Central is no OSGi bundle: wrap it (and xml-apis-ext) into one bundle org.apache.batik.css
BATIK=$R/extra/org.apache.batik.css-1.19.0.jar
if [ ! -f "$BATIK" ]; then
	W=$(mktemp -d); mkdir -p "$R/extra"
	for j in "$R"/plugins/batik-*.jar "$R"/plugins/xml-apis-ext-*.jar "$R"/plugins/xmlgraphics-commons-*.jar; do
		(cd "$W" && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*' 'module-info.class' >/dev/null 2>&1 || true)
	done
	EXP=$(cd "$W" && find . -name '*.class' | sed -E 's#^\./##; s#/[^/]*$##' | sort -u | tr / . |
		awk '{ v = ($0 ~ /^org\.w3c\./) ? "1.3.0" : "1.19.0"; printf "%s%s;version=\"%s\"", (NR > 1 ? "," : ""), $0, v }')
	printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.19.0\nExport-Package: %s\nDynamicImport-Package: *\n' "$EXP" |
		awk '{ s=$0; print substr(s,1,70); s=substr(s,71); while (length(s)>0) { print " " substr(s,1,69); s=substr(s,70) } }' > "$W.mf"
	(cd "$W" && "$JDK/bin/jar" cfm "$BATIK" "$W.mf" .); rm -rf "$W" "$W.mf"
fi

# 3. config.ini: every bundle by reference; DS, events and the service loader extender at level 2, the runtime at 4
mkdir -p "$R/configuration"; ENTRIES=""
for j in "$R"/plugins/*.jar "$BATIK" $BUNDLES; do
	BSN=$(unzip -p "$j" META-INF/MANIFEST.MF | tr -d '\r' | awk '/^ /{l=l substr($0,2);next}{print l;l=$0}END{print l}' | sed -n 's/^Bundle-SymbolicName: *\([^; ]*\).*/\1/p')
	case "$BSN" in
		''|org.eclipse.osgi|org.eclipse.equinox.launcher) continue;;
		org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event|org.apache.aries.spifly.dynamic.bundle) S=@2:start;;
		org.eclipse.core.runtime) S=@start;;
		*) S=;;
	esac
	ENTRIES="$ENTRIES${ENTRIES:+,}reference:file:$j$S"
done
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n' "$ENTRIES" > "$R/configuration/config.ini"

# 4. start
WS=${1:-$(mkdir -p "$R" && mktemp -d "$R/workspace.XXXX")}; shift || true
echo "workspace: $WS (log: $WS/.metadata/.log)"
X=(); [ -n "$DISPLAY" ] || X=(xvfb-run -a -s "-screen 0 1600x1000x24")
# through the launcher: java -jar org.eclipse.osgi never stops the framework, so bundles would not save their state on exit
OSGI=$(ls "$R"/plugins/org.eclipse.osgi-*.jar)
exec "${X[@]}" "$JDK/bin/java" --enable-native-access=ALL-UNNAMED -Dosgi.framework="file:$OSGI" -jar "$R"/plugins/org.eclipse.equinox.launcher-*.jar \
	-install "file:$R/" -configuration "file:$R/configuration/" -clean -data "$WS" -consoleLog "$@"
