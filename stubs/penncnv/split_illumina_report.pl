#!/usr/bin/perl
# Stands in for PennCNV's split_illumina_report.pl: splits an Illumina final report into one file
# per sample, named by the prefix and the sample's ID, with the columns Name, Chr, Position,
# <ID>.Log R Ratio and <ID>.B Allele Freq.
#
#   perl split_illumina_report.pl [-tolerate] -prefix PREFIX REPORT
use strict;
use warnings;

my ($prefix, $tolerate, $report);
while (@ARGV) {
	my $arg = shift @ARGV;
	if ($arg eq '-prefix') {
		$prefix = shift @ARGV;
	} elsif ($arg eq '-tolerate') {
		$tolerate = 1;
	} else {
		$report = $arg;
	}
}
defined $prefix and defined $report or die "usage: split_illumina_report.pl [-tolerate] -prefix PREFIX REPORT\n";

open(my $in, '<', $report) or die "cannot read $report: $!\n";
while (my $line = <$in>) {
	last if $line =~ /^\[Data\]/;
}
my $header = <$in>;
defined $header or die "$report has no [Data] section\n";
$header =~ s/[\r\n]+$//;
my @names = split /\t/, $header;
my %column;
@column{@names} = (0 .. $#names);
for my $name ('SNP Name', 'Sample ID', 'Chr', 'Position', 'Log R Ratio', 'B Allele Freq') {
	exists $column{$name} or die "$report has no column '$name'\n";
}

my %out;
while (my $line = <$in>) {
	$line =~ s/[\r\n]+$//;
	next if $line eq '';
	my @f = split /\t/, $line;
	my $id = $f[$column{'Sample ID'}];
	if (!$out{$id}) {
		open($out{$id}, '>', $prefix . $id) or die "cannot write $prefix$id: $!\n";
		print {$out{$id}} join("\t", 'Name', 'Chr', 'Position', "$id.Log R Ratio", "$id.B Allele Freq"), "\n";
	}
	print {$out{$id}} join("\t", map { defined $_ ? $_ : '' } @f[@column{'SNP Name', 'Chr', 'Position', 'Log R Ratio', 'B Allele Freq'}]), "\n";
}
close($_) for values %out;
close($in);
print STDERR "NOTICE: wrote ", scalar(keys %out), " sample files with prefix $prefix\n";
