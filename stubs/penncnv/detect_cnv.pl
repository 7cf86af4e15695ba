#!/usr/bin/perl
# Stands in for PennCNV's detect_cnv.pl: calls, in each sample file that split_illumina_report.pl
# wrote, the runs of consecutive probes whose log ratios fall within the bounds the -hmm file gives
# a state, and writes one line per run in PennCNV's CNV call form:
#   chr1:500001-750000 numsnp=50 length=250,000 state5,cn=3 FILE startsnp=rs1 endsnp=rs50
#
#   perl detect_cnv.pl -test -hmm HMM -pfb PFB [-gcmodelfile GC] [-sexfile SEX] -out OUT FILE...
use strict;
use warnings;

my $MIN_PROBES = 3;

my ($hmm, $outFile, @files);
while (@ARGV) {
	my $arg = shift @ARGV;
	if ($arg eq '-hmm') {
		$hmm = shift @ARGV;
	} elsif ($arg eq '-out') {
		$outFile = shift @ARGV;
	} elsif ($arg eq '-pfb' || $arg eq '-gcmodelfile' || $arg eq '-sexfile') {
		shift @ARGV;
	} elsif ($arg !~ /^-/) {
		push @files, $arg;
	}
}
defined $hmm and defined $outFile or die "usage: detect_cnv.pl -test -hmm HMM -pfb PFB -out OUT FILE...\n";

# state, copy number, lowest and highest log ratio of the state
my @states;
open(my $model, '<', $hmm) or die "cannot read $hmm: $!\n";
while (my $line = <$model>) {
	next if $line =~ /^\s*(#|$)/;
	my ($state, $cn, $low, $high) = split ' ', $line;
	push @states, [$state, $cn, $low, $high];
}
close($model);

sub stateOf {
	my ($ratio) = @_;
	return undef if $ratio !~ /^-?[\d.]+(e-?\d+)?$/i;
	for my $s (@states) {
		return $s if $ratio > $s->[2] && $ratio <= $s->[3];
	}
	return undef;
}

open(my $out, '>', $outFile) or die "cannot write $outFile: $!\n";
for my $file (@files) {
	open(my $in, '<', $file) or die "cannot read $file: $!\n";
	<$in>;
	my %probes;
	while (my $line = <$in>) {
		$line =~ s/[\r\n]+$//;
		my ($name, $chr, $position, $ratio) = split /\t/, $line;
		next unless defined $ratio && $position =~ /^\d+$/;
		$chr =~ s/^chr//;
		push @{$probes{$chr}}, [$name, $position, $ratio];
	}
	close($in);
	for my $chr (sort keys %probes) {
		my @sorted = sort { $a->[1] <=> $b->[1] } @{$probes{$chr}};
		my ($run, $first, $last, $count);
		for my $probe (@sorted, undef) {
			my $state = defined $probe ? stateOf($probe->[2]) : undef;
			if ($run && !(defined $state && $state == $run)) {
				if ($count >= $MIN_PROBES) {
					my $length = $last->[1] - $first->[1] + 1;
					1 while $length =~ s/^(\d+)(\d{3})/$1,$2/;
					printf $out "chr%s:%d-%d numsnp=%d length=%s state%s,cn=%s %s startsnp=%s endsnp=%s\n",
						$chr, $first->[1], $last->[1], $count, $length, $run->[0], $run->[1], $file, $first->[0], $last->[0];
				}
				$run = undef;
			}
			if (defined $state && !$run) {
				($run, $first, $count) = ($state, $probe, 0);
			}
			if ($run) {
				$last = $probe;
				$count++;
			}
		}
	}
}
close($out);
