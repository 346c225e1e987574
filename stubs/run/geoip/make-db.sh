#!/usr/bin/env bash
# Makes the small local GeoIP database of the start and the integration tests (stubs/run/geoip/): a MaxMind
# GeoLite2-Country DB with documentation address ranges (192.0.2.0/24 US, 198.51.100.0/24 UA; 203.0.113.0/24 has
# no country), packed as MaxMind serves it (tar.gz with a dated folder) plus its .md5, for GeoIpUpdater.
# Needs Debian's libmaxmind-db-writer-perl.
set -euo pipefail
out="$(cd "$(dirname "$0")" && pwd)"
work="$(mktemp -d)"
mkdir -p "$out" "$work/GeoLite2-Country_20200101"
perl - "$work/GeoLite2-Country_20200101/GeoLite2-Country.mmdb" <<'PERL'
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my %types = (
    country => 'map', registered_country => 'map', continent => 'map', names => 'map',
    iso_code => 'utf8_string', code => 'utf8_string', en => 'utf8_string', geoname_id => 'uint32',
);
my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version => 6,
    record_size => 24,
    database_type => 'GeoLite2-Country',
    languages => ['en'],
    description => { en => 'drasavel test GeoLite2-Country' },
    alias_ipv6_to_ipv4 => 1,
    remove_reserved_networks => 0,
    map_key_type_callback => sub { $types{ $_[0] } },
);
my %countries = (
    '192.0.2.0/24'    => ['US', 6252001, 'United States', 'NA', 6255149, 'North America'],
    '198.51.100.0/24' => ['UA', 690791, 'Ukraine', 'EU', 6255148, 'Europe'],
);
for my $network (sort keys %countries) {
    my ($iso, $id, $name, $continent, $continent_id, $continent_name) = @{ $countries{$network} };
    my $country = { iso_code => $iso, geoname_id => $id, names => { en => $name } };
    $tree->insert_network($network, {
        country => $country,
        registered_country => $country,
        continent => { code => $continent, geoname_id => $continent_id, names => { en => $continent_name } },
    });
}
open my $fh, '>:raw', $ARGV[0] or die $!;
$tree->write_tree($fh);
close $fh;
PERL
tar -C "$work" --owner=0 --group=0 --mtime=2020-01-01 -cf - GeoLite2-Country_20200101 | gzip -n > "$out/GeoLite2-Country.tar.gz"
md5sum "$out/GeoLite2-Country.tar.gz" | cut -d' ' -f1 > "$out/GeoLite2-Country.tar.gz.md5"
rm -rf "$work"
ls -l "$out"
