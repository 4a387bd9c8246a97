#!/usr/bin/env bash
# The stub backend (stubs/backend): "build" makes its TLS certificate and compiles it, "wait PORT" waits
# until it listens. Maven starts and stops it (pom.xml, exec-maven-plugin).
set -euo pipefail
cd "$(dirname "$0")/.."
verb=$1 port=${2:-18238}
D=target/stub
ANDROID_ALL=${ANDROID_ALL:-$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar}
hosts=(www.server.example attend.example api.attendance.example labor.worksite.example www.attendance-portal.example
  www.attendance-site.example www.worksite.example api.example dyg.example img.company.example img.example
  img.worksite.example track-service.example)
case $verb in
build)
  mkdir -p $D/classes
  if [ ! -f $D/trust.jks ]; then
    san=$(printf 'dns:%s,' "${hosts[@]}")
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-backend \
      -ext "SAN=${san%,}" -keystore $D/stub.p12 -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
    keytool -exportcert -rfc -alias stub -keystore $D/stub.p12 -storepass changeit -file $D/stub.cer
    keytool -importcert -alias stub -file $D/stub.cer -keystore $D/trust.jks -storetype JKS -storepass changeit -noprompt
  fi
  javac -nowarn -encoding UTF-8 -cp "$ANDROID_ALL" -d $D/classes stubs/backend/*.java ;;
wait)
  for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && exit 0; sleep 0.1; done
  echo "stub backend did not start" >&2; exit 1 ;;
esac
