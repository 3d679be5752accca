#!/bin/bash
# A label printer for the production test stations: Debian's CUPS (apt-get install cups
# printer-driver-cups-pdf) with a cups-pdf queue "Labels", the default, which writes each job as a
# PDF file (for root into /root/PDF, see /etc/cups/cups-pdf.conf). Java's print services reach CUPS
# on localhost:631, so cupsd runs in the network namespace of the program: this starts it there when
# nothing answers on 127.0.0.1:631, then makes the queue.
set -e
if ! (exec 3<>/dev/tcp/127.0.0.1/631) 2>/dev/null; then
	mkdir -p /run/cups
	cupsd
	for i in $(seq 50); do
		(exec 3<>/dev/tcp/127.0.0.1/631) 2>/dev/null && break
		sleep 0.1
	done
fi
lpadmin -p Labels -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d Labels
