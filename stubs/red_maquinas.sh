#!/bin/sh
# Sustituto de la red del taller: dos controladores de máquina (ControladorSustituto) en el puerto
# 80 de 10.231.77.20 y .21, en un espacio de red propio (ip netns) unido por un par veth a este
# equipo, que queda como 10.231.77.1/24 (y 10.231.78.1/24, una red sin máquinas). Hace falta ser
# root y haber compilado las pruebas.
# Uso: stubs/red_maquinas.sh arriba | abajo
NS=oxicorte
RED=10.231.77
CP="$(dirname "$0")/../target/test-classes"
case "$1" in
arriba)
	set -e
	ip netns add $NS
	ip link add oxi0 type veth peer name oxi1 netns $NS
	ip addr add $RED.1/24 dev oxi0
	ip addr add 10.231.78.1/24 dev oxi0
	ip link set oxi0 up
	ip -n $NS link set lo up
	ip -n $NS addr add $RED.20/24 dev oxi1
	ip -n $NS addr add $RED.21/24 dev oxi1
	ip -n $NS link set oxi1 up
	ip netns exec $NS java -cp "$CP" com.zensarex.oxicorte.ControladorSustituto 80 PA-L175 012 $RED.20 &
	ip netns exec $NS java -cp "$CP" com.zensarex.oxicorte.ControladorSustituto 80 PA-L175 013 $RED.21 &
	;;
abajo)
	ip netns pids $NS 2>/dev/null | xargs -r kill
	ip netns del $NS 2>/dev/null
	ip link del oxi0 2>/dev/null
	true
	;;
*)
	echo "uso: $0 arriba | abajo" >&2; exit 2
	;;
esac
