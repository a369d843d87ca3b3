# Part of the stand-in platform server (stubs/server): compiles it with the JDK alone and starts it. Usage, from anywhere: bash stubs/server/run.sh [port] [dataDir]
set -e
cd "$(dirname "$0")/../.."
out="${STUBSERVER_OUT:-target/stubserver}"
mkdir -p "$out"
javac -d "$out" $(find stubs/server/src -name '*.java' ! -name '*Test.java')
exec java -cp "$out" stubserver.StubServer "$@"
